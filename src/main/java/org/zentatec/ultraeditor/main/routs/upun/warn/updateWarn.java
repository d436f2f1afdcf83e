/*
 * Applies a partial update to one existing UltraPunishments warning, found by the integer "key"
 * field of a JSON body. After the shared plugin and Auth checks, the handler reads the body, looks
 * up the warning, and then applies whichever of "server", "seen" and "reason" are present, each
 * one independently. Fields left out keep their current values, and a body holding only "key"
 * still returns 200. As in the create and delete handlers, every branch only sets response and
 * responseCode, which the shared tail then writes.
 */
package org.zentatec.ultraeditor.main.routs.upun.warn;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import me.TechsCode.UltraPunishments.UltraPunishments;
import me.TechsCode.UltraPunishments.storage.types.Warning;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;

/**
 * Holds no fields, so each request works only on locals created inside handle.
 */
public class updateWarn implements HttpHandler {

    @Override
    public void handle(HttpExchange he) throws IOException {
        Translator translator = new Translator();
        List<String> Key = he.getRequestHeaders().get("Auth");
        org.json.simple.JSONObject defaultResponse = new org.json.simple.JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        int responseCode = 500;
        if (Functions.isPluginValid("UltraPunishments")) {
            if (Key != null) {
                Functions functions = new Functions();
                // Only the first Auth header value is checked. On failure the answer is 401 and
                // the body stays unread.
                if (functions.CheckAuth(Key.get(0))) {
                    InputStreamReader isr = new InputStreamReader(he.getRequestBody(), StandardCharsets.UTF_8);
                    BufferedReader br = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // readLine drops line terminators and the loop adds "\n" back. The trim below
                    // removes the final newline before parsing.
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    String body = sb.toString();
                    body = body.trim();
                    JsonObject json = Functions.ParseJSONObject(body);
                    try {
                        if (json.has("key")) {
                            // A non-numeric key makes getAsInt throw, which the catch answers with
                            // 400.
                            int warnKey = json.get("key").getAsInt();
                            // The warnings are queried by key twice. Only the first match is
                            // updated.
                            if (UltraPunishments.getAPI().getWarnings().key(warnKey).size() != 0) {
                                Warning warn = UltraPunishments.getAPI().getWarnings().key(warnKey).get(0);
                                if (json.has("server")) {
                                    String server = json.get("server").getAsString();
                                    // An empty string clears the server by passing null. A
                                    // non-empty name is stored as given, with no lookup against
                                    // known servers as the create handler performs.
                                    if (!server.isEmpty()) {
                                        warn.setServer(server);
                                    } else {
                                        warn.setServer(null);
                                    }
                                }
                                // The fields are applied in the order server, seen, reason. If a
                                // later conversion throws, setters already called are not undone
                                // here, yet the client receives 400.
                                if (json.has("seen")) {
                                    Boolean seen = json.get("seen").getAsBoolean();
                                    warn.setSeen(seen);
                                }
                                if (json.has("reason")) {
                                    String reason = json.get("reason").getAsString();
                                    warn.setReason(reason);
                                }
                                // Success is reported whether zero, one, two or all three optional
                                // fields were applied.
                                org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
                                obj.put("status", "success");
                                obj.put("msg", translator.getSentence("api.upun.warn.update.success"));
                                response = obj.toString();
                                responseCode = 200;
                                Functions.SendDebug(translator.getSentence("api.upun.warn.update.success"));
                            } else {
                                org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
                                obj.put("status", "error");
                                // The %warnKey% placeholder is replaced with the requested number,
                                // so key 12 yields a message containing "12".
                                obj.put("msg", translator.getSentence("api.upun.warn.doesNotExist").replaceAll("%warnKey%", String.valueOf(warnKey)));
                                response = obj.toString();
                                responseCode = 404;
                            }
                        } else {
                            org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
                            obj.put("status", "error");
                            // A body without "key" returns 404, the same code as a key that
                            // matches no warning.
                            obj.put("msg", translator.getSentence("api.upun.warn.missingKey"));
                            response = obj.toString();
                            responseCode = 404;
                        }
                    } catch (Exception e) {
                        // Any exception after parsing, including one from a setter, yields 400
                        // with the generic sentence. The exception message goes to the debug
                        // output.
                        org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
                        obj.put("status", "error");
                        obj.put("msg", translator.getSentence("api.unknownError"));
                        response = obj.toString();
                        responseCode = 400;
                        Functions.SendDebug(e.getMessage());
                    }
                } else {
                    org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
                    obj.put("status", "error");
                    obj.put("msg", translator.getSentence("api.invalidKey"));
                    response = obj.toString();
                    responseCode = 401;
                    Functions.SendDebug(translator.getSentence("api.invalidKey"));
                }
            } else {
                org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
                obj.put("status", "error");
                obj.put("msg", translator.getSentence("api.missingKey"));
                response = obj.toString();
                responseCode = 401;
                Functions.SendDebug(translator.getSentence("api.missingKey"));
            }
        } else {
            // Reached when Functions.isPluginValid("UltraPunishments") returns false. The answer
            // is 401 before any Auth or body handling.
            org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
            obj.put("status", "error");
            obj.put("msg", translator.getSentence("api.upun.toOldVersion"));
            response = obj.toString();
            responseCode = 401;
            Functions.SendDebug(translator.getSentence("api.upun.toOldVersion"));
        }
        response = response.trim();
        String encoding = "UTF-8";
        he.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        // The length sent is the UTF-8 byte count, not the character count, so non-ASCII messages
        // match the declared length.
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        he.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = he.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
