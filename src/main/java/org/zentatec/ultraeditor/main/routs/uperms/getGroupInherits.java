/*
 * Lists the groups that a named UltraPermissions group actively inherits from, each serialised
 * with Functions.createGroupJson. The request passes the plugin check, the Auth header check and
 * CheckAuth. The body is then read and parsed to find the name field. Success returns the groups
 * as JSON array text. An unknown group gives 404, and any exception during the lookup or
 * serialisation is caught and also answered with 404.
 */
package org.zentatec.ultraeditor.main.routs.uperms;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import me.TechsCode.UltraPermissions.UltraPermissions;
import me.TechsCode.UltraPermissions.UltraPermissionsAPI;
import me.TechsCode.UltraPermissions.storage.objects.Group;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class getGroupInherits implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {
        // Get messages
        Translator translator = new Translator();

        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        // When the body has no name field, no branch below changes these values, so the client
        // receives the "Unknown" error with status 500.
        int responseCode = 500;
        if (Functions.isPluginValid("UltraPermissions")) {
            if (Key != null) {
                if (new Functions().CheckAuth(Key.get(0))) {

                    InputStreamReader isr = new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
                    BufferedReader br = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }

                    String body = sb.toString().trim();
                    JsonObject json = Functions.ParseJSONObject(body);

                    if (json.has("name")) {
                        // The try covers the lookup and the loop over inherited groups, not the
                        // body reading and parsing above.
                        try {
                            String groupName = json.get("name").getAsString();
                            UltraPermissionsAPI api = UltraPermissions.getAPI();

                            if (api.getGroups().name(groupName).isPresent()) {
                                // Each element is already JSON text. ArrayList.toString wraps the
                                // elements in brackets and joins them with a comma and a space,
                                // which reads as a JSON array: two parents give [{...}, {...}],
                                // and none give [].
                                ArrayList<String> data = new ArrayList<>();
                                // Only getActiveInheritedGroups is used, so the reply holds
                                // whatever UltraPermissions reports as active inheritance for this
                                // group.
                                for (Group g : api.getGroups().name(groupName).get().getActiveInheritedGroups()) {
                                    JSONObject obj = Functions.createGroupJson(g);
                                    data.add(obj.toString());
                                }
                                response = data.toString();
                                responseCode = 200;
                                Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.gotInherits.success"));
                            } else {
                                JSONObject obj = new JSONObject();
                                obj.put("status", "error");
                                obj.put("msg", translator.getSentence("api.uperms.groupNotFound"));
                                response = obj.toString();
                                responseCode = 404;
                                Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groupNotFound"));
                            }
                        } catch (Exception e) {
                            JSONObject obj = new JSONObject();
                            obj.put("status", "error");
                            obj.put("msg", translator.getSentence("api.unknownError"));
                            response = obj.toString();
                            responseCode = 404;
                            Functions.SendDebug(e.getMessage());
                        }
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
            obj.put("msg", translator.getSentence("api.uperms.toOldVersion"));
            response = obj.toString();
            // When the plugin check fails, the error body is sent with HTTP 200.
            responseCode = 200;
            Functions.SendDebug(translator.getSentence("api.uperms.toOldVersion"));
        }

        response = response.trim();
        String encoding = "UTF-8";
        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count of the trimmed response.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
