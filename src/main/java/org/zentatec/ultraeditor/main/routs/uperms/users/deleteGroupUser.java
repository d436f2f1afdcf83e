/*
 * Handles an HTTP request that removes an existing user from a named permission group and replies
 * with a JSON object of status and msg. The handler checks in turn that UltraPermissions is
 * available and that the Auth header is present and accepted. It then checks that the body holds
 * an "id" for a known user and a "group" naming an existing group; each failed step picks its own
 * message and HTTP code. removeGroup runs only when every check passes, and the chosen response
 * text and code then flow into one shared block that writes the reply.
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
import me.TechsCode.UltraPermissions.storage.objects.Group;
import me.TechsCode.UltraPermissions.storage.objects.User;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class deleteGroupUser implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();

        // getRequestHeaders returns null for an absent header, which leads to 401 with the
        // missingKey message; only the first value is verified.
        List<String> Key = t.getRequestHeaders().get("Auth");

        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();

        // This is left at 500 with msg Unknown only if no branch assigns a response; each path
        // below assigns one.
        int responseCode = 500;

        if (Functions.isPluginValid("UltraPermissions")) {

            if (Key != null) {
                // A fresh Functions instance checks the key; a rejected key gives 401, and the
                // request body is never read.
                if (!new Functions().CheckAuth(Key.get(0))) {
                    JSONObject obj = new JSONObject();
                    obj.put("status", "error");
                    obj.put("msg", translator.getSentence("api.invalidKey"));
                    response = obj.toString();

                    responseCode = 401;
                    Functions.SendDebug(translator.getSentence("api.invalidKey"));
                } else {
                    InputStreamReader isr = new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
                    BufferedReader br = new BufferedReader(isr);

                    StringBuilder sb = new StringBuilder();

                    String line;
                    // The body is read fully into memory with each line ending in \n, then trimmed
                    // before ParseJSONObject gets it.
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }

                    String body = sb.toString().trim();

                    JsonObject json = Functions.ParseJSONObject(body);

                    // A missing "id" gives 404. A malformed id throws from UUID.fromString, and the
                    // catch below answers it with 400.
                    if(json.has("id")) {

                        try {
                            UUID uid = UUID.fromString(json.get("id").getAsString());
                            UltraPermissionsAPI api = UltraPermissions.getAPI();

                            // The user is looked up twice, first to test presence and then to
                            // fetch; an unknown UUID skips to the 404 branch.
                            if (api.getUsers().uuid(uid).isPresent()) {
                                User user = api.getUsers().uuid(uid).get();

                                if(json.has("group")) {
                                    String groupName = json.get("group").getAsString();
                                    // The group is looked up by its name; a name with no matching
                                    // group gives 404, and the user is left unchanged.
                                    if(api.getGroups().name(groupName).isPresent()) {
                                        Group group = api.getGroups().name(groupName).get();

                                        // Removal happens before the response is built, so an
                                        // exception thrown by it skips the success reply and
                                        // reaches the 400 catch.
                                        user.removeGroup(group);

                                        JSONObject obj = new JSONObject();
                                        obj.put("status", "success");
                                        // The success message fills only %group%. %player% is not replaced
                                        // here, unlike the add route. The group name is inserted literally.
                                        obj.put("msg", translator.getSentence("api.uperms.users.deleteGroup.success").replace("%group%", group.getName()));
                                        response = obj.toString();

                                        responseCode = 200;
                                        Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.users.deleteGroup.success").replace("%group%", group.getName()));

                                    }else{

                                        JSONObject obj = new JSONObject();
                                        obj.put("status", "error");
                                        obj.put("msg", translator.getSentence("api.uperms.groupNotFound"));
                                        response = obj.toString();

                                        responseCode = 404;
                                        Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groupNotFound"));
                                    }

                                }else{
                                    JSONObject obj = new JSONObject();
                                    obj.put("status", "error");
                                    // A missing "group" key is also answered with 404, using the
                                    // groups.missingGroup message rather than the
                                    // users.missingGroupName key of the add route.
                                    obj.put("msg", translator.getSentence("api.uperms.groups.missingGroup"));
                                    response = obj.toString();

                                    responseCode = 404;
                                    Functions.SendDebug(translator.getSentence("api.uperms.groups.missingGroup"));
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
                            // Exceptions from parsing the UUID or from the plugin calls are
                            // answered with 400, and only the message is logged.
                            Functions.SendDebug(e.getMessage());
                        }

                    }else{
                        JSONObject obj = new JSONObject();
                        obj.put("status","error");
                        obj.put("msg", translator.getSentence("api.uperms.missingId"));
                        response = obj.toString();

                        responseCode = 404;
                        // No "id" in the body gives 404 before any plugin lookup.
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

            // An unavailable plugin is reported with status error in the body, while the HTTP code
            // stays 200.
            responseCode = 200;
            Functions.SendDebug(translator.getSentence("api.uperms.toOldVersion"));
        }
        response = response.trim();

        String encoding = "UTF-8";
        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        // The body is encoded as UTF-8, the same charset the Content-Type header declares, and its
        // byte count is passed as the Content-Length.
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // sendResponseHeaders must come before getResponseBody is written to; a positive length
        // fixes the body size.
        t.sendResponseHeaders(responseCode, bytes.length);

        // send response
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        // Closing the stream finishes the exchange.
        os.close();
    }
}
