/*
 * Returns the server's operators, online or not, as a JSON array of objects with uuid and name.
 * The request is authorized by the first Auth header value through Functions.CheckAuth; a missing
 * header or a failing key gives a 401 error body, and each result is logged through
 * Functions.SendDebug. All branches only set the response text and status, which the shared tail
 * then sends as UTF-8 JSON.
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

public class getOppedPlayers implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();
        // get returns null when no Auth header was sent, which is what the null check below
        // separates from a key that is present but wrong.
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

                for (OfflinePlayer p : Bukkit.getOperators()) {
                    JSONObject obj = new JSONObject();
                    obj.put("uuid", p.getUniqueId().toString());
                    obj.put("name", p.getName());
                    data.add(obj.toString());
                }
                // Each operator was serialized on its own, so the list's bracketed,
                // comma-separated toString forms the JSON array; an empty operator set yields [].
                response = data.toString();
                responseCode = 200;
                Functions.SendDebug("Server > " + translator.getSentence("api.server.got.oppedPlayers"));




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
        // Using bytes.length rather than response.length() keeps the declared size right for
        // multi-byte characters.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
