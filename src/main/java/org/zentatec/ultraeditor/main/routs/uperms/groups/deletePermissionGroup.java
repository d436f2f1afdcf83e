/*
 * Handles an HTTP request that strips a permission node from an UltraPermissions group and answers
 * with a JSON object holding status and msg. The checks run in order: the plugin is usable, an
 * Auth header is present and accepted, the JSON body names the group under oldName, that group
 * exists, and a permission field is given. The first check that fails picks the message and the
 * status code. Each branch only assigns response and responseCode, and the single write at the end
 * of handle sends the last pair that was set.
 */
package org.zentatec.ultraeditor.main.routs.uperms.groups;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import me.TechsCode.UltraPermissions.UltraPermissions;
import me.TechsCode.UltraPermissions.UltraPermissionsAPI;
import me.TechsCode.UltraPermissions.storage.objects.Group;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class deletePermissionGroup implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();

        // Headers are matched without regard to case, and a missing Auth header gives null here,
        // which leads to the missingKey branch. Only the first value of the header is passed to
        // CheckAuth.
        List<String> Key = t.getRequestHeaders().get("Auth");

        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");

        // This is the fallback answer, status 500 with msg Unknown. It is sent only if no branch
        // below replaces it.
        String response = defaultResponse.toString();
        int responseCode = 500;

        if (Functions.isPluginValid("UltraPermissions")) {
            if (Key != null) {
                if (!new Functions().CheckAuth(Key.get(0))) {
                    JSONObject obj = new JSONObject();
                    obj.put("status", "error");
                    obj.put("msg", translator.getSentence("api.invalidKey"));
                    response = obj.toString();
                    responseCode = 401;

                    Functions.SendDebug(translator.getSentence("api.invalidKey"));
                } else {
                    // The body is decoded as UTF-8 and rebuilt line by line with \n, and trim then
                    // drops the last added newline and any outer whitespace. For example, a body
                    // sent as {"oldName":"vip"} followed by \r\n reaches the parser as
                    // {"oldName":"vip"}.
                    InputStreamReader isr =  new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
                    BufferedReader br = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    String body = sb.toString().trim();

                    JsonObject json = Functions.ParseJSONObject(body);
                    if(json.has("oldName")) {
                        String oldName = json.get("oldName").getAsString();

                        UltraPermissionsAPI api = UltraPermissions.getAPI();

                        // orElse(null) turns an empty lookup result into null, so the next branch
                        // can answer an unknown group with 404.
                        Group group = api.getGroups().name(oldName).orElse(null);

                        if (group == null) {
                            JSONObject obj = new JSONObject();
                            obj.put("status", "error");
                            obj.put("msg", translator.getSentence("api.uperms.groupNotFound"));
                            response = obj.toString();
                            responseCode = 404;

                            Functions.SendDebug(translator.getSentence("api.uperms.groupNotFound"));
                        } else if (json.has("permission")) {
                            String permissionName = json.get("permission").getAsString();

                            try {
                                // A permission is removed when its name equals permissionName
                                // exactly, including case. If nothing matches, the loop removes
                                // nothing and the success reply below is still sent.
                                group.getPermissions().forEach(permission -> {
                                            if(permission.getName().equals(permissionName))
                                                permission.remove();
                                }
                                );
                                JSONObject obj = new JSONObject();
                                obj.put("status", "success");
                                // The translated sentence has %permissions% replaced by the
                                // requested node and %group% replaced by the group's current name.
                                obj.put("msg", translator.getSentence("api.uperms.groups.deletePermission.success")
                                        .replace("%permissions%", permissionName)
                                        .replace("%group%", group.getName()));
                                response = obj.toString();
                                responseCode = 200;
                                Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.deletePermission.success")
                                        .replace("%permissions%", permissionName)
                                        .replace("%group%", group.getName()));
                            }
                            catch (Error e)
                            {
                                // This handler catches Error throwables. It answers 400 with the
                                // generic unknownError text and logs the throwable's message for
                                // debugging.
                                JSONObject obj = new JSONObject();
                                obj.put("status", "error");
                                obj.put("msg", translator.getSentence("api.unknownError"));
                                response = obj.toString();
                                responseCode = 400;

                                Functions.SendDebug(e.getMessage());
                            }
                        } else {
                            // A body that names an existing group but has no permission field gets
                            // 404, the same code as an unknown group.
                            JSONObject obj = new JSONObject();
                            obj.put("status", "error");
                            obj.put("msg", translator.getSentence("api.uperms.groups.missingPermission"));
                            response = obj.toString();
                            responseCode = 404;

                            Functions.SendDebug(translator.getSentence("api.uperms.groups.missingPermission"));
                        }
                    }  else {
                        JSONObject obj = new JSONObject();
                        obj.put("status", "error");
                        obj.put("msg", translator.getSentence("api.uperms.groups.missingOldName"));
                        response = obj.toString();
                        responseCode = 404;

                        Functions.SendDebug(translator.getSentence("api.uperms.groups.missingOldName"));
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
            // When the plugin check fails, the JSON says error but the HTTP code is 200.
            JSONObject obj = new JSONObject();
            obj.put("status", "error");
            obj.put("msg", translator.getSentence("api.uperms.toOldVersion"));
            response = obj.toString();
            responseCode = 200;

            Functions.SendDebug(translator.getSentence("api.uperms.toOldVersion"));
        }

        response = response.trim();

        final String encoding = "UTF-8";

        // The Content-Type header must be set before sendResponseHeaders, because the headers go
        // out with that call.
        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the string length. An é in msg adds one char but
        // two bytes, so the declared length must come from the encoded array that is actually
        // written.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        // Closing the response body stream completes the exchange.
        os.close();
    }
}
