/*
 * Handles an HTTP request that removes server operator status from one player, named by the JSON
 * body's "name" or "id". handle first validates the "Auth" header through Functions.CheckAuth,
 * then reads and parses the body and resolves an OfflinePlayer. It calls setOp(false) only when
 * that player is currently an operator. Each path stores a JSON reply with "status" and "msg" plus
 * an HTTP code and writes a debug line, and the tail sends the reply as UTF-8. The %player%
 * placeholder in Translator sentences is filled with the player's name or the UUID.
 */
package org.zentatec.ultraeditor.main.routs.server.set;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

/**
 * Has no fields; each request builds its own Translator and Functions objects in handle.
 */
public class deleteOppedPlayer implements HttpHandler {

    @Override
    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();
        // Only the first "Auth" value counts. Without the header this is null and the request ends
        // with 401 missingKey.
        List<String> Key = t.getRequestHeaders().get("Auth");
        // Default error reply and code; every branch below replaces both.
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        int responseCode = 500;
        if (Key != null) {
            // The body stays unread when the key fails; that case replies 401 with the invalidKey
            // sentence.
            if (new Functions().CheckAuth(Key.get(0))) {
                InputStreamReader isr = new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
                BufferedReader br = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line;
                // Joins all body lines with "\n"; the trim that follows strips the last newline
                // and any outer whitespace.
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                String body = sb.toString().trim();
                // Any exception here, including from UUID.fromString on a malformed id, becomes a
                // 400 reply in the catch.
                try {
                    JsonObject json = Functions.ParseJSONObject(body);
                    // When both fields are sent, the player is found by "name" and "id" is
                    // ignored.
                    if (json.has("name")) {
                        String username = json.get("name").getAsString();
                        OfflinePlayer p = Bukkit.getOfflinePlayer(username);
                        // Unlike the add handler, the success path is taken when the player is an
                        // operator. For example, {"name":"Steve"} for an op Steve clears the
                        // status and returns 200.
                        if (p.isOp()) {
                            p.setOp(false);
                            JSONObject obj = new JSONObject();
                            obj.put("status", "success");
                            obj.put("msg", translator.getSentence("api.server.set.deopPlayer.success").replace("%player%", p.getName()));
                            response = obj.toString();
                            responseCode = 200;
                            Functions.SendDebug("Server > " + translator.getSentence("api.server.set.deopPlayer.success").replace("%player%", p.getName()));
                        } else {
                            // The player is not an operator: nothing changes and the reply is 404,
                            // using the sentence under the key api.server.set.deopPlayer.isOp.
                            JSONObject obj = new JSONObject();
                            obj.put("status", "error");
                            obj.put("msg", translator.getSentence("api.server.set.deopPlayer.isOp").replace("%player%", p.getName()));
                            response = obj.toString();
                            responseCode = 404;
                            Functions.SendDebug("Server > " + translator.getSentence("api.server.set.deopPlayer.isOp").replace("%player%", p.getName()));
                        }
                    } else if (json.has("id")) {
                        // A string that is not a valid UUID makes fromString throw, so the request
                        // ends with 400.
                        UUID uid = UUID.fromString(json.get("id").getAsString());
                        OfflinePlayer p = Bukkit.getOfflinePlayer(uid);
                        // A player who never joined has no name, so the reply names the id instead.
                        String name = p.getName() != null ? p.getName() : uid.toString();
                        if (p.isOp()) {
                            // In the id branch, this is the only state change, and it is reached
                            // only for a current operator.
                            p.setOp(false);
                            JSONObject obj = new JSONObject();
                            obj.put("status", "success");
                            obj.put("msg", translator.getSentence("api.server.set.deopPlayer.success").replace("%player%", name));
                            response = obj.toString();
                            responseCode = 200;
                            Functions.SendDebug("Server > " + translator.getSentence("api.server.set.deopPlayer.success").replace("%player%", name));
                        } else {
                            JSONObject obj = new JSONObject();
                            obj.put("status", "error");
                            obj.put("msg", translator.getSentence("api.server.set.deopPlayer.isOp").replace("%player%", name));
                            response = obj.toString();
                            responseCode = 404;
                            Functions.SendDebug("Server > " + translator.getSentence("api.server.set.deopPlayer.isOp").replace("%player%", name));
                        }
                    } else {
                        // A body without "name" or "id" gets 404 and the missingIdOrName sentence;
                        // its debug line lacks the "Server > " prefix.
                        JSONObject obj = new JSONObject();
                        obj.put("status", "error");
                        obj.put("msg", translator.getSentence("api.server.missingIdOrName"));
                        response = obj.toString();
                        responseCode = 404;
                        Functions.SendDebug(translator.getSentence("api.server.missingIdOrName"));
                    }
                } catch (Exception e) {
                    // The exception text is only logged; the response carries the generic
                    // unknownError sentence.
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
            // The request had no "Auth" header: 401 with missingKey.
            JSONObject obj = new JSONObject();
            obj.put("status", "error");
            obj.put("msg", translator.getSentence("api.missingKey"));
            response = obj.toString();
            responseCode = 401;
            Functions.SendDebug(translator.getSentence("api.missingKey"));
        }
        // Shared ending: each branch arrives here with its reply and code set.
        response = response.trim();
        String encoding = "UTF-8";
        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        // The length is the UTF-8 byte count, so non-ASCII characters in a translated message do
        // not make the declared length too short.
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // Headers go out first with the exact byte length; the body is then written and the stream
        // closed to finish the exchange.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
