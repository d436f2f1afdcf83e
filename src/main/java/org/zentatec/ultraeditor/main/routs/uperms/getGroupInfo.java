/*
 * Answers with the stored details of one UltraPermissions group, named by the name field of the
 * JSON body. The request passes the plugin check, the Auth header check and CheckAuth. The body is
 * then read and parsed, the group is looked up by name, and the object from
 * Functions.createGroupJson is returned. User-facing texts come from a Translator through message
 * keys such as api.invalidKey. Each branch only fills response and responseCode, and the shared
 * block at the end sends them.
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
import java.util.List;

import me.TechsCode.UltraPermissions.UltraPermissions;
import me.TechsCode.UltraPermissions.UltraPermissionsAPI;
import me.TechsCode.UltraPermissions.storage.objects.Group;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class getGroupInfo implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {
        // Get messages
        Translator translator = new Translator();

        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        // Status 500 and "Unknown" remain only if no branch below overwrites them.
        int responseCode = 500;
        if (Functions.isPluginValid("UltraPermissions")) {
            if (Key != null) {
                if (new Functions().CheckAuth(Key.get(0))) {
                    UltraPermissionsAPI api = UltraPermissions.getAPI();

                    // The body is joined line by line with newlines and trimmed before it is
                    // parsed.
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
                        String groupName = json.get("name").getAsString();

                        // The lookup by name runs once to test for presence and again to fetch the
                        // group. The fetch is only reached when the first lookup found a match.
                        if (api.getGroups().name(groupName).isPresent()) {
                            Group g = api.getGroups().name(groupName).get();

                            // On success the body is the group JSON itself rather than a
                            // status/msg wrapper, so clients recognise success by the 200 code.
                            JSONObject obj = Functions.createGroupJson(g);
                            response = obj.toString();
                            responseCode = 200;
                            Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.gotInfo.success"));
                        } else {
                            JSONObject obj = new JSONObject();
                            obj.put("status", "error");
                            obj.put("msg", translator.getSentence("api.uperms.groupNotFound"));
                            response = obj.toString();
                            // An unknown group name is answered with 404 and the translated
                            // api.uperms.groupNotFound text.
                            responseCode = 404;
                            Functions.SendDebug(translator.getSentence("api.uperms.groupNotFound"));
                        }
                    } else {
                        JSONObject obj = new JSONObject();
                        obj.put("status", "error");
                        obj.put("msg", translator.getSentence("api.uperms.groups.missingGroupName"));
                        response = obj.toString();
                        // A body without a name field also gets 404, with its own message key.
                        responseCode = 404;
                        Functions.SendDebug(translator.getSentence("api.uperms.groups.missingGroupName"));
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
        // The length is the byte count of the trimmed UTF-8 body.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
