/*
 * Handles an HTTP request that deletes an UltraPunishments punishment template chosen by a numeric
 * key in the JSON body, and replies with a JSON status message. The flow matches the other
 * template handlers: a 500 "Unknown" default, then the plugin version check, the Auth header
 * check, reading and parsing the body, and finally the lookup and removal. Each failing step sets
 * its own translated error and status, and the same trailing block writes whichever reply was
 * chosen.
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
import me.TechsCode.UltraPunishments.storage.types.Template;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class deleteTemplate implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();
        // Only the first Auth value is used; a missing header leaves this null and leads to 401
        // missingKey.
        List<String> Key = t.getRequestHeaders().get("Auth");
        String response;
        int responseCode;
        //Json response if some internal thing fails
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        response = defaultResponse.toString();
        responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;

        // Set false only by the plugin check, so that its 401 reply is not overwritten by the
        // steps below.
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
                // A key that CheckAuth rejects gives 401 invalidKey, and the body is never read.
                if (!new Functions().CheckAuth(Key.get(0))) {
                    JSONObject obj = new JSONObject();
                    obj.put("status", "error");
                    obj.put("msg", translator.getSentence("api.invalidKey"));
                    response = obj.toString();
                    responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;

                    Functions.SendDebug(translator.getSentence("api.invalidKey"));
                } else {
                    // Lines are rejoined with "\n" and the whole trimmed, so line-ending style and
                    // outer whitespace do not matter to the parser.
                    InputStreamReader isr = new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
                    BufferedReader br = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    String body = sb.toString().trim();

                    // This call sits outside the try, so the 400 fallback covers only the steps
                    // after it.
                    JsonObject json = Functions.ParseJSONObject(body);

                    try {
                        if (json.has("key")) {
                            // A value Gson can't read as a number, such as "abc", throws here and
                            // is answered 400 by the catch.
                            int templateKey = json.get("key").getAsInt();

                            // key(...) yields a list of matches, and an empty list gives 404 with
                            // the key in the message. The lookup runs again on the next line, and
                            // only the first match is removed.
                            if (UltraPunishments.getAPI().getTemplates().key(templateKey).size() != 0) {
                                Template template = UltraPunishments.getAPI().getTemplates().key(templateKey).get(0);
                                // remove() is the only change this handler makes; if it throws,
                                // the catch answers 400 and no success is logged.
                                template.remove();

                                JSONObject obj = new JSONObject();
                                obj.put("status", "success");
                                obj.put("msg", translator.getSentence("api.upun.template.delete.success"));
                                response = obj.toString();
                                responseCode = HttpURLConnection.HTTP_OK;

                                Functions.SendDebug(translator.getSentence("api.upun.template.delete.success"));
                            } else {
                                JSONObject obj = new JSONObject();
                                obj.put("status", "error");
                                // replaceAll treats "%templateKey%" as a regex, which here matches
                                // only the literal placeholder; with key 7 the message gets "7" in
                                // its place.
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
                            // A body without "key" is answered with 404, the same code used when
                            // the key matches nothing.
                            responseCode = HttpURLConnection.HTTP_NOT_FOUND;
                        }

                    } catch (Exception e) {
                        JSONObject obj = new JSONObject();
                        obj.put("status", "error");
                        obj.put("msg", translator.getSentence("api.unknownError"));
                        response = obj.toString();
                        // Any exception from parsing the key, the lookup or remove() lands here;
                        // only its message goes to debug output.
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

                // No Auth header at all is reported as 401 missingKey, unlike a wrong key, which
                // gets invalidKey.
                Functions.SendDebug(translator.getSentence("api.missingKey"));
            }
        }

        // The length sent is the UTF-8 byte count, so multi-byte characters are counted correctly;
        // closing the stream completes the exchange.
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
