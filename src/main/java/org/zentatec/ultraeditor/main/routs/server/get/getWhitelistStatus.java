/*
 * Reports whether the server's whitelist is switched on, as a JSON object with one boolean field
 * named Whitelist, for example {"Whitelist":true}. The first Auth header value must pass
 * Functions.CheckAuth; a missing header or a rejected key returns a 401 error object. Each branch
 * fills in the response text and status, then a shared tail sends them as UTF-8 JSON and closes
 * the body.
 */
package org.zentatec.ultraeditor.main.routs.server.get;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bukkit.Bukkit;
import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class getWhitelistStatus implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();
        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        // These stay only if no branch replaces them, and each branch below does.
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
                // Only a thrown Error is caught here; it becomes a 400 reply with a generic
                // translated message, while the Error's own message goes to the debug log.
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("Whitelist", Bukkit.hasWhitelist());
                    response = obj.toString();
                    responseCode = 200;
                    Functions.SendDebug("Server > " + translator.getSentence("api.server.got.WhitelistStatus"));
                } catch (Error e) {
                    JSONObject obj = new JSONObject();
                    obj.put("status", "error");
                    obj.put("msg", translator.getSentence("api.unknownError"));
                    response = obj.toString();
                    responseCode = 400;
                    Functions.SendDebug(e.getMessage());
                }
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
        // The header length is the UTF-8 byte count of the trimmed text, which is exactly what
        // os.write sends.
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }

    protected static String newline = System.getProperty("line.separator");
}
