/*
 * Lists every plugin the plugin manager has loaded as a JSON array, each entry carrying name,
 * description, authors and version from the plugin's description file. A request needs an Auth
 * header whose first value Functions.CheckAuth accepts; otherwise a 401 error body reports the
 * missing or invalid key. Whatever branch runs, the text is trimmed, encoded as UTF-8 and sent
 * with its byte length as the content length.
 */
package org.zentatec.ultraeditor.main.routs.server.get;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class getPluginsList implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();
        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        int responseCode = 500;

        if (Key != null) {
            if (!new Functions().CheckAuth(Key.get(0))) {
                JSONObject obj = new JSONObject();
                obj.put("status", "error");
                obj.put("msg", translator.getSentence("api.invalidKey"));
                response = obj.toString();
                responseCode = 401;
                Functions.SendDebug(translator.getSentence("api.invalidKey"));
            } else {

                ArrayList<String> data = new ArrayList<>();

                for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
                    JSONObject obj = new JSONObject();
                    obj.put("name", plugin.getName());
                    obj.put("desc", plugin.getDescription().getDescription());
                    // The authors value is a List, which json-simple writes as a JSON array, so a
                    // plugin with two authors shows ["A","B"].
                    obj.put("authors", plugin.getDescription().getAuthors());
                    obj.put("version", plugin.getDescription().getVersion());
                    data.add(obj.toString());
                }
                // Joining the per-plugin JSON strings with ArrayList.toString gives [{...},
                // {...}], a valid JSON array.
                response = data.toString();
                responseCode = 200;
                Functions.SendDebug("Server > " + translator.getSentence("api.server.got.pluginsList"));




            }
        } else {
            JSONObject obj = new JSONObject();
            obj.put("status", "error");
            obj.put("msg", translator.getSentence("api.missingKey"));
            response = obj.toString();
            responseCode = 401;
            Functions.SendDebug(translator.getSentence("api.missingKey"));
        }

        response = response.trim();
        String encoding = "UTF-8";
        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // sendResponseHeaders has to precede writing the body, and the length given must equal the
        // number of bytes written below.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
