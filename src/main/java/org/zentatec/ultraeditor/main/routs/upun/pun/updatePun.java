/*
 * Handles an HTTP request that edits one stored UltraPunishments punishment, chosen by the integer
 * "key" in a JSON body. The request must pass the plugin check and then the check on the first
 * "Auth" header value. The body is then read and parsed, and any of "type", "reason", "server" and
 * "duration" that are present are written straight onto the punishment found. Each outcome becomes
 * a JSON object with "status" and "msg", kept in the locals response and responseCode. The single
 * send block at the end writes these out.
 */
package org.zentatec.ultraeditor.main.routs.upun.pun;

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
import me.TechsCode.UltraPunishments.storage.types.Punishment;
import me.TechsCode.UltraPunishments.storage.types.PunishmentType;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

/**
 * Has no fields, so each request works only on its own locals and on the punishment it looks up.
 */
public class updatePun implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {

        // Translator
        Translator translator = new Translator();

        // Get the request headers
        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        // Every branch below replaces this value. The field steps test for 500 to mean that no
        // outcome has been chosen yet.
        int responseCode = 500;

        // The plugin check runs before authentication, so this reply goes out even without an Auth
        // header. It is sent with HTTP 401, as the upun read routes do.
        if (Functions.isPluginValid("UltraPunishments")) {

            // get returns null when the request has no Auth header at all. When the header has
            // several values, only the first is checked.
            if (Key != null) {
                if (!new Functions().CheckAuth(Key.get(0))) {
                    JSONObject obj = new JSONObject();
                    obj.put("status", "error");
                    obj.put("msg", translator.getSentence("api.invalidKey"));
                    response = obj.toString();
                    responseCode = 401;
                    Functions.SendDebug(translator.getSentence("api.invalidKey"));
                } else {

                    // Get POST
                    InputStreamReader isr = new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
                    BufferedReader br = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    // The body is read line by line to the end of the stream and rejoined with
                    // "\n". The trim drops the final newline and any surrounding whitespace.
                    String body = sb.toString().trim();

                    // Parse message JSON
                    JsonObject json = Functions.ParseJSONObject(body);

                    // ParseJSONObject runs before this try, so anything it throws leaves handle
                    // with no reply. Inside the try, any exception (for example a non-numeric key
                    // or a reason that is not a string) becomes the 400 reply. Changes already
                    // made to the punishment before the exception stay in place.
                    try {
                        if (json.has("key")) {
                            int punKey = json.get("key").getAsInt();
                            // The lookup runs twice, once to test for no match and once to take
                            // the first match. Any further punishments with the same key are left
                            // unchanged.
                            if (UltraPunishments.getAPI().getPunishments().key(punKey).size() != 0) {

                                Punishment pun = UltraPunishments.getAPI().getPunishments().key(punKey).get(0);

                                if (json.has("type")) {
                                    String type = json.get("type").getAsString();
                                    // Only the exact strings mute, ban and freeze match, so "Ban"
                                    // or "MUTE" falls to default.
                                    switch (type) {
                                        case "mute":
                                            pun.setType(PunishmentType.MUTE);
                                            break;

                                        case "ban":
                                            pun.setType(PunishmentType.BAN);
                                            break;

                                        case "freeze":
                                            pun.setType(PunishmentType.FREEZE);
                                            break;

                                        // Setting 404 here makes every responseCode == 500 test
                                        // below false. No success reply is sent either.
                                        default:
                                            JSONObject obj = new JSONObject();
                                            obj.put("status", "error");
                                            obj.put("msg", translator.getSentence("api.upun.invalidType"));
                                            response = obj.toString();
                                            responseCode = 404;
                                            break;
                                    }
                                }

                                // An invalid type above leaves the other fields as they are.
                                if (responseCode == 500 && json.has("reason")) {
                                    String reason = json.get("reason").getAsString();
                                    pun.setReason(reason);
                                }

                                if (responseCode == 500 && json.has("server")) {
                                    String server = json.get("server").getAsString();

                                    // An empty string clears the server by passing null, rather
                                    // than storing "".
                                    if (!server.isEmpty()) {
                                        pun.setServer(server);
                                    } else {
                                        //noinspection DataFlowIssue
                                        pun.setServer(null);
                                    }
                                }

                                if (responseCode == 500 && json.has("duration")) {
                                    // The duration arrives in seconds and is stored in
                                    // milliseconds. With 3600 and a current time of 1,000,000 ms,
                                    // duration becomes 3,600,000 and expiry becomes 4,600,000. A
                                    // duration of 0 sets expiry to the current time. Both the
                                    // duration and the expiry are replaced together.
                                    long duration = json.get("duration").getAsLong() * 1000;
                                    long expiry = System.currentTimeMillis() + duration;
                                    pun.setDuration(duration);
                                    pun.setExpiry(expiry);
                                }

                                // Only while no check above has answered with an error.
                                if (responseCode == 500) {
                                    JSONObject obj = new JSONObject();
                                    obj.put("status", "success");
                                    obj.put("msg", translator.getSentence("api.upun.pun.update.success"));
                                    response = obj.toString();
                                    responseCode = 200;

                                    Functions.SendDebug(translator.getSentence("api.upun.pun.update.success"));
                                }
                            } else {
                                JSONObject obj = new JSONObject();
                                obj.put("status", "error");
                                // replaceAll reads %punKey% as a regex, which matches it
                                // literally. The replacement holds only digits and possibly a
                                // minus sign, so key 42 simply puts 42 in its place.
                                obj.put("msg", translator.getSentence("api.upun.pun.doesNotExist").replaceAll("%punKey%", String.valueOf(punKey)));
                                response = obj.toString();
                                responseCode = 404;
                            }

                        } else {
                            JSONObject obj = new JSONObject();
                            obj.put("status", "error");
                            obj.put("msg", translator.getSentence("api.upun.pun.missingKey"));
                            response = obj.toString();
                            responseCode = 404;
                        }
                    } catch (Exception e) {
                        JSONObject obj = new JSONObject();
                        obj.put("status", "error");
                        obj.put("msg", translator.getSentence("api.unknownError"));
                        response = obj.toString();
                        // Any failure inside the try maps to 400. Only the exception message goes
                        // to the debug output.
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
        } else {
            JSONObject obj = new JSONObject();
            obj.put("status", "error");
            obj.put("msg", translator.getSentence("api.upun.toOldVersion"));
            response = obj.toString();
            responseCode = 401;
            Functions.SendDebug(translator.getSentence("api.upun.toOldVersion"));
        }

        // Every reply is built by JSONObject.toString, so the trim rarely changes anything; it
        // keeps the byte count below in step with what is written.
        response = response.trim();


        String encoding = "UTF-8";

        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);

        // The length must be the UTF-8 byte count, not the character count. A message containing é
        // has one more byte than characters.
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);

        // Headers go out first. A positive length commits the response to exactly bytes.length
        // body bytes.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        // Closing the response body stream completes the exchange.
        os.close();
    }
}
