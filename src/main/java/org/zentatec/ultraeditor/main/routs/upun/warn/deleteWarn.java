/*
 * Deletes one UltraPunishments warning, identified by the integer "key" field of a JSON request
 * body. The handler runs the same gate sequence as the create handler: plugin check, then the
 * first Auth header value, then reading and parsing the body, then the lookup by key. Every branch
 * only sets response and responseCode. The shared tail then sends them as UTF-8 JSON with a
 * byte-accurate length.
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

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;

/**
 * Holds no fields, so each request works only on locals created inside handle.
 */
public class deleteWarn implements HttpHandler {
    @Override
    public void handle(HttpExchange he) throws IOException {
        Translator translator = new Translator();
        // A missing header yields null here, which leads to the 401 missingKey branch.
        List<String> Key = he.getRequestHeaders().get("Auth");
        org.json.simple.JSONObject defaultResponse = new org.json.simple.JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        int responseCode = 500;
        if (Functions.isPluginValid("UltraPunishments")) {
            if (Key != null) {
                Functions functions = new Functions();
                // Only the first Auth value is checked. If that check fails, the body is left
                // unread.
                if (functions.CheckAuth(Key.get(0))) {
                    InputStreamReader isr = new InputStreamReader(he.getRequestBody(), StandardCharsets.UTF_8);
                    BufferedReader br = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Lines are joined with "\n" and the result is trimmed, so surrounding
                        // whitespace and the final newline never reach the parser.
                        sb.append(line).append("\n");
                    }
                    String body = sb.toString();
                    body = body.trim();
                    JsonObject json = Functions.ParseJSONObject(body);
                    try {
                        if (json.has("key")) {
                            // A non-numeric value such as "abc" makes getAsInt throw, which the
                            // catch turns into 400.
                            int warnKey = json.get("key").getAsInt();
                            // key(warnKey) is queried twice. Only the first entry of its result is
                            // removed, so any further warnings sharing that key remain.
                            if (UltraPunishments.getAPI().getWarnings().key(warnKey).size() != 0) {
                                UltraPunishments.getAPI().getWarnings().key(warnKey).get(0).remove();
                                org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
                                obj.put("status", "success");
                                obj.put("msg", translator.getSentence("api.upun.warn.delete.success"));
                                response = obj.toString();
                                responseCode = 200;
                                Functions.SendDebug(translator.getSentence("api.upun.warn.delete.success"));
                            } else {
                                org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
                                obj.put("status", "error");
                                // The %warnKey% placeholder is replaced with the number, so key 7
                                // yields a message containing "7". replaceAll treats the
                                // placeholder as a regex, and it matches literally because it
                                // contains no special characters.
                                obj.put("msg", translator.getSentence("api.upun.warn.doesNotExist").replaceAll("%warnKey%", String.valueOf(warnKey)));
                                response = obj.toString();
                                responseCode = 404;
                            }
                        } else {
                            org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
                            obj.put("status", "error");
                            // A body without "key" gets 404, the same code used for a key that
                            // matches no warning.
                            obj.put("msg", translator.getSentence("api.upun.warn.missingKey"));
                            response = obj.toString();
                            responseCode = 404;
                        }
                    } catch (Exception e) {
                        // Any exception, from the conversion or from remove(), yields 400 with
                        // only the generic sentence. The exception message goes to the debug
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
            // is 401 before the Auth header is looked at.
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
        // The header length is the UTF-8 byte count, so it matches the bytes written even when a
        // translated message contains non-ASCII characters.
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        he.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = he.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
