/*
 * Handles an HTTP request that creates an UltraPunishments punishment template from a JSON body
 * and answers with a JSON status message. The handler starts from a 500 "Unknown" reply, then
 * checks in order the plugin version, the Auth header, and the body fields name and type; each
 * failed check replaces response and responseCode with a translated error. Only when every check
 * passes is a TemplateCreator built, given the optional reason, icon and duration, and committed
 * with create(). All normally finishing paths end at the same block that writes the chosen reply.
 */
package org.zentatec.ultraeditor.main.routs.upun.template;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;

import me.TechsCode.UltraPunishments.UltraPunishments;
import me.TechsCode.UltraPunishments.storage.types.PunishmentType;
import me.TechsCode.UltraPunishments.tools.TemplateCreator;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

/**
 * Has no fields; every value lives in locals of handle, so nothing carries over between requests.
 */
public class createTemplate implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();
        // Only the first value of the Auth header is checked later; a request without the header
        // gets null here and is answered with 401 missingKey.
        List<String> Key = t.getRequestHeaders().get("Auth");
        String response;
        int responseCode;
        //Json response if some internal thing fails
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        response = defaultResponse.toString();
        // Every branch below that finishes normally replaces these values, so they only describe a
        // path that no branch handled.
        responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;

        // Cleared only by the plugin check, which keeps the auth and body steps from running and
        // from overwriting its 401 reply.
        boolean shouldRun = true;

        // The plugin check runs before any auth check, so an outdated plugin answers 401 with an
        // error message even when no key is sent.
        if (!Functions.isPluginValid("UltraPunishments")) {
            //Plugin is outdated
            JSONObject obj = new JSONObject();
            obj.put("status", "error");
            obj.put("msg", translator.getSentence("api.upun.toOldVersion"));
            response = obj.toString();
            responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
            shouldRun = false;

            Functions.SendDebug(translator.getSentence("api.upun.toOldVersion"));
        }

        if (shouldRun) {
            if (Key != null) {
                // CheckAuth receives only the first Auth value; a false result gives 401
                // invalidKey and leaves the body unread.
                if (!new Functions().CheckAuth(Key.get(0))) {
                    JSONObject obj = new JSONObject();
                    obj.put("status", "error");
                    obj.put("msg", translator.getSentence("api.invalidKey"));
                    response = obj.toString();
                    responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;

                    Functions.SendDebug(translator.getSentence("api.invalidKey"));
                } else {
                    // The body is read only after authentication succeeds; lines are rejoined with
                    // "\n" and the result trimmed, so CRLF endings and surrounding whitespace
                    // never reach the parser.
                    InputStreamReader isr = new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
                    BufferedReader br = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    String body = sb.toString().trim();

                    // ParseJSONObject is called outside the try, so the 400 fallback below covers
                    // only what happens after it returns.
                    JsonObject json = Functions.ParseJSONObject(body);

                    try {

                        // Name is checked before type, so a body missing both gets missingName;
                        // each missing-field case answers 404 without calling the plugin.
                        if (json.has("name")) {
                            String name = json.get("name").getAsString();

                            if (json.has("type")) {
                                String type = json.get("type").getAsString();

                                // MUTE is only a starting value: the guard below admits just the
                                // three strings the switch handles, so the switch always reassigns
                                // it. Matching is case-sensitive, so "Ban" is answered as an
                                // invalid type.
                                PunishmentType punType = PunishmentType.MUTE;

                                if (type.equals("mute") || type.equals("ban") || type.equals("freeze")) {
                                    switch (type) {
                                        case "mute":
                                            punType = PunishmentType.MUTE;
                                            break;

                                        case "ban":
                                            punType = PunishmentType.BAN;
                                            break;

                                        case "freeze":
                                            punType = PunishmentType.FREEZE;
                                            break;
                                    }

                                    // The template is only built here, after name and type are
                                    // valid, so rejected requests never reach newTemplate.
                                    TemplateCreator template = UltraPunishments.getAPI().newTemplate(name, punType);

                                    // reason, icon and duration are optional and absent keys leave
                                    // the creator untouched; an object or array where a string or
                                    // number is expected makes Gson's getAs call throw, which the
                                    // catch answers with 400.
                                    if (json.has("reason")) {
                                        String reason = json.get("reason").getAsString();
                                        template.setReason(reason);
                                    }

                                    if (json.has("icon")) {
                                        String icon = json.get("icon").getAsString();
                                        template.setIcon(icon);
                                    }

                                    if (json.has("duration")) {
                                        long duration = json.get("duration").getAsLong();
                                        // The body value is multiplied by 1000 before it is
                                        // stored, so "duration": 60 is passed on as 60000; values
                                        // above Long.MAX_VALUE / 1000 wrap around.
                                        template.setDuration(duration * 1000);
                                    }

                                    // Nothing is committed until create() runs; if it or any
                                    // earlier step in the try throws, the catch replies 400
                                    // unknownError instead of success.
                                    template.create();

                                    JSONObject obj = new JSONObject();
                                    obj.put("status", "success");
                                    obj.put("msg", translator.getSentence("api.upun.template.create.success"));
                                    response = obj.toString();
                                    responseCode = HttpURLConnection.HTTP_OK;

                                    Functions.SendDebug(translator.getSentence("api.upun.template.create.success"));
                                } else {
                                    JSONObject obj = new JSONObject();
                                    obj.put("status", "error");
                                    obj.put("msg", translator.getSentence("api.upun.invalidType"));
                                    response = obj.toString();
                                    // Invalid and missing fields are all reported with 404; 400
                                    // from this handler means an exception was caught.
                                    responseCode = HttpURLConnection.HTTP_NOT_FOUND;
                                }
                            } else {
                                JSONObject obj = new JSONObject();
                                obj.put("status", "error");
                                obj.put("msg", translator.getSentence("api.upun.missingType"));
                                response = obj.toString();
                                responseCode = HttpURLConnection.HTTP_NOT_FOUND;
                            }
                        } else {
                            JSONObject obj = new JSONObject();
                            obj.put("status", "error");
                            obj.put("msg", translator.getSentence("api.upun.missingName"));
                            response = obj.toString();
                            responseCode = HttpURLConnection.HTTP_NOT_FOUND;
                        }
                    } catch (Exception e) {
                        JSONObject obj = new JSONObject();
                        obj.put("status", "error");
                        obj.put("msg", translator.getSentence("api.unknownError"));
                        response = obj.toString();
                        // Only the exception message goes to the debug output; the client sees the
                        // generic translated text.
                        responseCode = HttpURLConnection.HTTP_BAD_REQUEST;

                        Functions.SendDebug(e.getMessage());
                    }
                }
            } else {
                JSONObject obj = new JSONObject();
                obj.put("status", "error");
                obj.put("msg", translator.getSentence("api.missingKey"));
                response = obj.toString();
                responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;

                Functions.SendDebug(translator.getSentence("api.missingKey"));
            }
        }

        // The reply is trimmed and encoded as UTF-8, and the byte count, not the char count, is
        // sent as the length: "é" counts as 2 bytes. Closing the body stream ends the exchange.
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
