/*
 * Handles an HTTP request that changes fields of an existing UltraPunishments punishment template,
 * picked by its numeric key, and replies with a JSON status message. After the plugin version and
 * Auth checks, the body is parsed, the template is looked up, and each of reason, icon, duration,
 * name and type present in the body is written with its setter. The 500 default code doubles as a
 * marker: success is reported only if nothing has replaced it by the end, which is how a bad type
 * turns the reply into an error. The shared trailing block writes the reply.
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
import me.TechsCode.UltraPunishments.storage.types.Template;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class updateTemplate implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();
        // Only the first Auth value is checked; with no header this is null and the reply is 401
        // missingKey.
        List<String> Key = t.getRequestHeaders().get("Auth");
        String response;
        int responseCode;
        //Json response if some internal thing fails
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        response = defaultResponse.toString();
        // These values are also the "no error yet" marker tested before the success reply, so any
        // new error branch inside the update must set a code other than 500, or success overwrites
        // it.
        responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;

        // Cleared only by the plugin check, which stops the auth and update steps from running and
        // from replacing its 401 reply.
        boolean shouldRun = true;

        // The plugin check comes first, so an outdated plugin answers 401 before the Auth header
        // is looked at.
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
                // A rejected key gives 401 invalidKey before the body is read, so no setter runs.
                if (!new Functions().CheckAuth(Key.get(0))) {
                    JSONObject obj = new JSONObject();
                    obj.put("status", "error");
                    obj.put("msg", translator.getSentence("api.invalidKey"));
                    response = obj.toString();
                    responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;

                    Functions.SendDebug(translator.getSentence("api.invalidKey"));
                } else {
                    // Lines are rejoined with "\n" and the whole trimmed before parsing.
                    InputStreamReader isr = new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
                    BufferedReader br = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    String body = sb.toString().trim();

                    // Called outside the try, so the 400 fallback only covers the field reads,
                    // lookup and setters that follow.
                    JsonObject json = Functions.ParseJSONObject(body);

                    try {
                        if (json.has("key")) {
                            // A value Gson can't read as a number throws here and the catch
                            // replies 400.
                            int templateKey = json.get("key").getAsInt();

                            // key(...) yields a list of matches; an empty list gives 404
                            // doesNotExist, otherwise the lookup runs again and only the first
                            // match is updated.
                            if (UltraPunishments.getAPI().getTemplates().key(templateKey).size() != 0) {
                                Template template = UltraPunishments.getAPI().getTemplates().key(templateKey).get(0);

                                // Every field is optional and applied in this order, so a body
                                // holding only "key" changes nothing yet still gets the success
                                // reply.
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
                                    // The body value is multiplied by 1000 before it is stored: 60
                                    // becomes 60000, and values above Long.MAX_VALUE / 1000 wrap
                                    // around.
                                    template.setDuration(duration * 1000);
                                }

                                if (json.has("name")) {
                                    String name = json.get("name").getAsString();
                                    // An object or array in place of a string makes getAsString
                                    // throw; setters already called for earlier fields are not
                                    // undone by the catch.
                                    template.setName(name);
                                }

                                if (json.has("type")) {
                                    String type = json.get("type").getAsString();

                                    // Matching is case-sensitive and limited to the three strings
                                    // the switch covers, so the MUTE start value is always
                                    // replaced. An unknown type leaves the type unset, but the
                                    // reason, icon, duration and name setters have already been
                                    // called by then.
                                    if (type.equals("mute") || type.equals("ban") || type.equals("freeze")) {
                                        PunishmentType punType = PunishmentType.MUTE;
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

                                        template.setType(punType);
                                    } else {
                                        JSONObject obj = new JSONObject();
                                        obj.put("status", "error");
                                        obj.put("msg", translator.getSentence("api.upun.invalidType"));
                                        response = obj.toString();
                                        // This 404 is what stops the check below from sending
                                        // success.
                                        responseCode = HttpURLConnection.HTTP_NOT_FOUND;
                                    }
                                }

                                // Only while no check above has answered with an error.
                                if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                                    JSONObject obj = new JSONObject();
                                    obj.put("status", "success");
                                    obj.put("msg", translator.getSentence("api.upun.template.update.success"));
                                    response = obj.toString();
                                    responseCode = HttpURLConnection.HTTP_OK;

                                    Functions.SendDebug(translator.getSentence("api.upun.template.update.success"));
                                }
                            } else {
                                JSONObject obj = new JSONObject();
                                obj.put("status", "error");
                                obj.put("msg", translator.getSentence("api.upun.template.doesNotExist")
                                        .replaceAll("%templateKey%", String.valueOf(templateKey)));
                                response = obj.toString();
                                responseCode = HttpURLConnection.HTTP_NOT_FOUND;
                            }
                        } else {
                            JSONObject obj = new JSONObject();
                            obj.put("status", "error");
                            obj.put("msg", translator.getSentence("api.upun.template.missingKey"));
                            response = obj.toString();
                            // A body without "key" gets 404, the same code as a key that matches
                            // nothing.
                            responseCode = HttpURLConnection.HTTP_NOT_FOUND;
                        }

                    } catch (Exception e) {
                        JSONObject obj = new JSONObject();
                        obj.put("status", "error");
                        obj.put("msg", translator.getSentence("api.unknownError"));
                        response = obj.toString();
                        // Reached when any read, lookup or setter throws; setters that ran before
                        // the failure have still been called.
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

                // A missing header is told apart from a wrong key by the message, though both
                // answer 401.
                Functions.SendDebug(translator.getSentence("api.missingKey"));
            }
        }

        // The byte count of the UTF-8 encoding is sent as the length, so multi-byte characters
        // fit, and closing the stream ends the exchange.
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
