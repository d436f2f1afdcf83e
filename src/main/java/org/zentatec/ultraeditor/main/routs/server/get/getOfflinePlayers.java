/*
 * Answers an HTTP request with every player the server has on record, as a JSON array of objects
 * holding uuid and name. The request must carry an Auth header whose first value
 * Functions.CheckAuth accepts; a missing header or a rejected key yields a 401 JSON error instead.
 * Each path only sets a response string and status code, then one shared tail writes them out as
 * UTF-8 JSON and closes the body.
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
import org.bukkit.OfflinePlayer;
import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class getOfflinePlayers implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();
        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", translator.getSentence("status.unknown"));
        String response = defaultResponse.toString();
        // The default error body and 500 stand only until a branch replaces them, and each branch
        // below does so.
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

                for (OfflinePlayer p : Bukkit.getOfflinePlayers()) {
                    JSONObject obj = new JSONObject();
                    obj.put("uuid", p.getUniqueId().toString());
                    obj.put("name", p.getName());
                    data.add(obj.toString());
                }
                // ArrayList.toString joins the JSON object strings with ", " inside brackets,
                // which is valid JSON: two players give [{...}, {...}], none gives [].
                response = data.toString();
                responseCode = 200;
                Functions.SendDebug("Server > " + translator.getSentence("api.server.got.offlinePlayers"));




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
        // The length header uses the UTF-8 byte count, not the character count, because non-ASCII
        // names take several bytes each; headers must be sent before the body is written.
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
