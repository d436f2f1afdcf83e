/*
 * Returns the players on the server's whitelist as a JSON array of uuid and name objects.
 * Authorization reads the first value of the Auth header and checks it with Functions.CheckAuth;
 * without the header, or with a key it rejects, the reply is a 401 error object and the outcome is
 * written to the debug log. Every branch only sets the response text and status code, which the
 * closing lines send as UTF-8 JSON.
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

public class getWhitelistedPlayers implements HttpHandler {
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


                // Each whitelisted entry becomes its own JSON object string before it is added to
                // the list.
                for (OfflinePlayer p : Bukkit.getWhitelistedPlayers()) {
                    JSONObject obj = new JSONObject();
                    obj.put("uuid", p.getUniqueId().toString());
                    obj.put("name", p.getName());
                    data.add(obj.toString());
                }
                // The list's toString wraps the strings in brackets with comma separators, forming
                // a JSON array; an empty whitelist gives [].
                response = data.toString();
                responseCode = 200;
                Functions.SendDebug("Server > " + translator.getSentence("api.server.got.WhitelistedPlayers"));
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
        // Headers go out first with the byte length, then the body is written and the stream is
        // closed to finish the exchange.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
