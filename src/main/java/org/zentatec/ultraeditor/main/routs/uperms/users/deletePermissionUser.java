/*
 * Handles an HTTP request that removes a named permission from one UltraPermissions user and
 * replies with a JSON status object. The checks run in a fixed order: plugin availability, the
 * Auth header being present, the key being valid, an "id" field in the body, a matching user, and
 * then a "permission" field. The first check that fails chooses the error message and status code.
 * Every branch only assigns response and responseCode, and the single write at the end sends
 * whichever pair the branch set.
 */
package org.zentatec.ultraeditor.main.routs.uperms.users;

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

import me.TechsCode.UltraPermissions.UltraPermissions;
import me.TechsCode.UltraPermissions.UltraPermissionsAPI;
import me.TechsCode.UltraPermissions.storage.objects.User;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class deletePermissionUser implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {

        Translator translator = new Translator();
        // Header values come back as a list, or null when the header is absent. Only the first
        // value is checked against the key.
        List<String> Key = t.getRequestHeaders().get("Auth");

        // Fallback body with code 500. Every branch below overwrites both, so this pair is sent
        // only if no branch assigns them.
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();

        int responseCode = 500;

        // When the plugin check fails, the reply carries the too-old-version message with HTTP
        // status 200, so the JSON status field is what tells the caller it failed.
        if(Functions.isPluginValid("UltraPermissions")) {
            if (Key != null) {
                if (!new Functions().CheckAuth(Key.get(0))) {
                    JSONObject obj = new JSONObject();
                    obj.put("status", "error");
                    obj.put("msg", translator.getSentence("api.invalidKey"));
                    response = obj.toString();
                    responseCode = 401;
                    Functions.SendDebug(translator.getSentence("api.invalidKey"));
                } else {
                    // The body is decoded as UTF-8 and read line by line. Line breaks are rebuilt
                    // as "\n", and the trailing one is dropped by trim below.
                    InputStreamReader isr = new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
                    BufferedReader br = new BufferedReader(isr);

                    //read the body into a StringBuilder
                    String line;
                    StringBuilder sb = new StringBuilder();
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }

                    String body = sb.toString().trim();

                    JsonObject json = Functions.ParseJSONObject(body);

                    // A body without "id" is answered with 404 and the missing-id message. The
                    // lookup and removal run inside a try, so an id such as "abc" makes
                    // UUID.fromString throw and yields 400 with the generic error.
                    if (json.has("id")) {

                        try {
                            UUID uid = UUID.fromString(json.get("id").getAsString());
                            UltraPermissionsAPI api = UltraPermissions.getAPI();
                            // The user store is queried twice, once to test presence and once to
                            // fetch. An unknown UUID yields 404 with the not-found message.
                            if (api.getUsers().uuid(uid).isPresent()) {
                                User user = api.getUsers().uuid(uid).get();

                                if (json.has("permission")) {

                                    String permissionName = json.get("permission").getAsString();

                                    try {
                                        // Names are compared exactly and case-sensitively, and
                                        // every permission with that name is removed, not just the
                                        // first. If none matches, nothing is removed, yet the
                                        // reply still reports success.
                                        user.getPermissions().forEach(permission -> {
                                            if (permission.getName().equals(permissionName)) {
                                                permission.remove();
                                            }
                                        });

                                        JSONObject obj = new JSONObject();
                                        obj.put("status", "success");
                                        // The permission name is inserted literally, so a "$" or "\" in it
                                        // is copied as it is.
                                        obj.put("msg", translator.getSentence("api.uperms.users.deletePermission.success")
                                                .replace("%permission%", permissionName)
                                                .replaceAll("%player%", user.getName()));
                                        response = obj.toString();

                                        responseCode = 200;

                                        // The debug line repeats the same substitutions behind an
                                        // "Uperms > " prefix.
                                        Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.users.deletePermission.success")
                                                .replace("%permission%", permissionName)
                                                .replaceAll("%player%", user.getName()));

                                    } catch (Exception e) {
                                        JSONObject obj = new JSONObject();
                                        obj.put("status", "error");
                                        obj.put("msg", translator.getSentence("api.unknownError"));
                                        response = obj.toString();
                                        responseCode = 400;

                                        // Any exception during removal or while building the reply
                                        // becomes a 400, and only the exception message goes to
                                        // the debug output.
                                        Functions.SendDebug(e.getMessage());
                                    }

                                } else {
                                    JSONObject obj = new JSONObject();
                                    obj.put("status", "error");
                                    obj.put("msg", translator.getSentence("api.uperms.groups.missingPermissionId"));
                                    response = obj.toString();
                                    // This case has a valid id and an existing user but no
                                    // "permission" field. It is answered with 404 and a message
                                    // key taken from the group routes.
                                    responseCode = 404;

                                    Functions.SendDebug(translator.getSentence("api.uperms.groups.missingPermissionId"));
                                }
                            } else {
                                JSONObject obj = new JSONObject();
                                obj.put("status", "error");
                                obj.put("msg", translator.getSentence("api.uperms.users.notFound"));
                                response = obj.toString();
                                responseCode = 404;

                                Functions.SendDebug(translator.getSentence("api.uperms.users.notFound"));
                            }
                        } catch (Exception e) {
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
                        obj.put("msg", translator.getSentence("api.uperms.missingId"));
                        response = obj.toString();
                        responseCode = 404;

                        Functions.SendDebug(translator.getSentence("api.uperms.missingId"));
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
        }else{
            JSONObject obj = new JSONObject();
            obj.put("status", "error");
            obj.put("msg", translator.getSentence("api.uperms.toOldVersion"));
            response = obj.toString();
            responseCode = 200;

            Functions.SendDebug(translator.getSentence("api.uperms.toOldVersion"));
        }

        // Trimming happens before encoding, so the length announced below matches the bytes
        // actually written.
        response = response.trim();


        // SET ENCODING
        String encoding = "UTF-8";
        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // The announced length is the UTF-8 byte count, not the character count, so multi-byte
        // characters in translated messages are counted correctly. Closing the stream ends the
        // exchange.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
