/*
 * Serves the players currently connected as a JSON array, each entry holding uuid, name and a
 * location taken from getLocation.locationOf. Access needs an Auth header whose first value passes
 * Functions.CheckAuth; without the header, or with a rejected key, the reply is a 401 JSON error.
 * Every outcome leaves through the same tail, which writes the body as UTF-8.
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

public class getOnlinePlayers implements HttpHandler {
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

                // Online players are Player objects, which extend OfflinePlayer, so the loop
                // variable can use the wider type.
                for (OfflinePlayer p : Bukkit.getOnlinePlayers()) {
                    JSONObject obj = new JSONObject();
                    obj.put("uuid", p.getUniqueId().toString());
                    obj.put("name", p.getName());
                    // A new getLocation is built for each player and looked up by UUID; the value
                    // stored is whatever locationOf returns.
                    obj.put("location", new getLocation().locationOf(p.getUniqueId()));
                    data.add(obj.toString());
                }
                // The list prints as [obj, obj], so the body is a JSON array text; with nobody
                // online it is [].
                response = data.toString();
                responseCode = 200;
                Functions.SendDebug("Server > " + translator.getSentence("api.server.got.onlinePlayers"));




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
        // Content length is the UTF-8 byte count and must be set before os.write; closing the
        // stream ends the exchange.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
