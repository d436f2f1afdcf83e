/*
 * Handles an HTTP request that turns the server whitelist off. After Functions.CheckAuth accepts
 * the "Auth" header, it schedules Bukkit.setWhitelist(false) through the Bukkit scheduler and at
 * once answers 200 with the translated disableWhitelist sentence. The reply therefore goes out
 * before the whitelist actually changes. A missing or rejected key gets 401, and the shared tail
 * writes the JSON reply as UTF-8.
 */
package org.zentatec.ultraeditor.main.routs.server.set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;
import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.Main;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class disableWhitelist implements HttpHandler {
    protected static String newline = System.getProperty("line.separator");

    @Override
    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();
        // Only the first "Auth" value is checked; with no header this is null and the reply is 401
        // missingKey.
        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        int responseCode = 500;
        if (Key != null) {
            // No request body is read: any request with a valid key has the same effect.
            if (new Functions().CheckAuth(Key.get(0))) {
                try {
                    // runTaskLater runs the task on the main server thread after 20 ticks, about
                    // one second at the normal 20 ticks per second; the handler does not wait for
                    // it.
                    new BukkitRunnable() {
                        public void run() {
                            Bukkit.setWhitelist(false);
                        }
                    }.runTaskLater(Main.getInstance(), 20L);
                    JSONObject obj = new JSONObject();
                    obj.put("status", "success");
                    obj.put("msg", translator.getSentence("api.server.set.disableWhitelist"));
                    response = obj.toString();
                    responseCode = 200;
                    Functions.SendDebug(translator.getSentence("api.server.set.disableWhitelist"));
                } catch (Error e) {
                    JSONObject obj = new JSONObject();
                    obj.put("status", "error");
                    obj.put("msg", translator.getSentence("api.unknownError"));
                    response = obj.toString();
                    responseCode = 400;
                    Functions.SendDebug(e.getMessage());
                }
            } else {
                JSONObject obj = new JSONObject();
                obj.put("status", "error");
                obj.put("msg", translator.getSentence("api.invalidKey"));
                response = obj.toString();
                responseCode = 401;
                Functions.SendDebug(translator.getSentence("api.invalidKey"));
            }
        } else {
            JSONObject obj = new JSONObject();
            obj.put("status", "error");
            obj.put("msg", translator.getSentence("api.missingKey"));
            response = obj.toString();
            responseCode = 401;
            Functions.SendDebug(translator.getSentence("api.missingKey"));
        }
        // Same ending as the other handlers: set the JSON content type, send the code with the
        // UTF-8 byte length, then write the body and close the stream.
        response = response.trim();
        String encoding = "UTF-8";
        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
