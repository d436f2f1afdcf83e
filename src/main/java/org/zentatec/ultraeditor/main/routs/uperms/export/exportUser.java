/*
 * Answers an HTTP request for one or two users. After the plugin check and the Auth header check,
 * it reads a JSON body and looks users up by its name field, its uuid field, or both. Each user
 * found becomes a JSON object with uuid, name, prefix, suffix, superAdmin, permissions and its
 * active groups, and the objects are returned as a JSON array. A miss on either lookup turns the
 * whole reply into a 404, and any exception in the lookup block turns it into a 400. Branches set
 * only response and responseCode before one shared tail writes UTF-8 JSON.
 */
package org.zentatec.ultraeditor.main.routs.uperms.export;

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
import java.util.UUID;

import me.TechsCode.UltraPermissions.UltraPermissions;
import me.TechsCode.UltraPermissions.UltraPermissionsAPI;
import me.TechsCode.UltraPermissions.storage.objects.Group;
import me.TechsCode.UltraPermissions.storage.objects.User;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class exportUser implements HttpHandler {

    @Override
    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();
        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        // This 500 default only survives when the plugin and key checks fail to replace it. After
        // a valid key, the response is 200, or 404 or 400 when a lookup fails.
        int responseCode = 500;

        if(Functions.isPluginValid("UltraPermissions")){
            if(Key != null) {
                // Only the first value of the Auth header is passed to CheckAuth.
                if(new Functions().CheckAuth(Key.get(0))) {

                    UltraPermissionsAPI api = UltraPermissions.getAPI();

                    // Read the request body as text
                    InputStreamReader isr =  new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
                    BufferedReader br = new BufferedReader(isr);

                    StringBuilder sb = new StringBuilder();
                    String line;
                    // Each line gets a newline appended, and the trim below drops the last one
                    // together with any outer whitespace.
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                        sb.append("\n");
                    }

                    String body = sb.toString().trim();
                    // Parsing happens before the try below, so an exception thrown here is not
                    // turned into the 400 reply.
                    JsonObject json = Functions.ParseJSONObject(body);

                    ArrayList<String> data = new ArrayList<>();

                    // Set when a lookup finds no user; the reply is then 404 in place of the list.
                    boolean notFound = false;

                    try {
                        // The name and uuid checks are independent. A body with both runs both
                        // lookups, so data can end up with two entries, or with the same user
                        // twice when both keys point to one user.
                        if(json.has("name")) {
                            String userName = json.get("name").getAsString();

                            if(api.getUsers().name(userName).isPresent()) {
                                User u = api.getUsers().name(userName).get();

                                JSONObject obj = new JSONObject();
                                obj.put("uuid", u.getUuid().toString());
                                obj.put("name", u.getName());
                                if(u.getPrefix().isPresent()){
                                    String prefix = u.getPrefix().get();
                                    // Each section sign becomes an ampersand, so a prefix of
                                    // §cAdmin is sent as &cAdmin. A missing prefix is sent as an
                                    // empty string rather than being left out.
                                    prefix = prefix.replace("§", "&");
                                    obj.put("prefix", prefix);
                                } else {
                                    obj.put("prefix", "");
                                }
                                if(u.getSuffix().isPresent()){
                                    String suffix = u.getSuffix().get();
                                    suffix = suffix.replace("§", "&");
                                    obj.put("suffix", suffix);
                                } else {
                                    obj.put("suffix", "");
                                }
                                obj.put("superAdmin", u.isSuperadmin());
                                // A method reference is passed in place of the permission list, so
                                // Functions decides when getPermissions is called.
                                obj.put("permissions", Functions.createGroupPermissionJson(u::getPermissions));
                                JSONArray groups = new JSONArray();
                                // Only getActiveGroups is listed, each group through
                                // createGroupJson, which is the same shape the group export uses
                                // for inherited groups.
                                for (Group group: u.getActiveGroups()){
                                    groups.add(Functions.createGroupJson(group));
                                }
                                obj.put("groups", groups);
                                data.add(obj.toString());
                            } else {
                                // The flag set here stays set even if the uuid lookup below finds
                                // a user.
                                notFound = true;
                            }
                        }

                        if(json.has("uuid")) {
                            // UUID.fromString throws IllegalArgumentException for text not in the
                            // 8-4-4-4-12 hex form. The catch below answers it with 400.
                            UUID uid = UUID.fromString(json.get("uuid").getAsString());

                            if(api.getUsers().uuid(uid).isPresent()) {
                                // This branch builds the same object as the name branch, so a
                                // change to the user JSON has to be made in both branches and in
                                // the list export.
                                User u = api.getUsers().uuid(uid).get();

                                JSONObject obj = new JSONObject();
                                obj.put("uuid", u.getUuid().toString());
                                obj.put("name", u.getName());
                                if(u.getPrefix().isPresent()){
                                    String prefix = u.getPrefix().get();
                                    prefix = prefix.replace("§", "&");
                                    obj.put("prefix", prefix);
                                } else {
                                    obj.put("prefix", "");
                                }
                                if(u.getSuffix().isPresent()){
                                    String suffix = u.getSuffix().get();
                                    suffix = suffix.replace("§", "&");
                                    obj.put("suffix", suffix);
                                } else {
                                    obj.put("suffix", "");
                                }
                                obj.put("superAdmin", u.isSuperadmin());
                                obj.put("permissions", Functions.createGroupPermissionJson(u::getPermissions));
                                JSONArray groups = new JSONArray();
                                for (Group group: u.getActiveGroups()){
                                    groups.add(Functions.createGroupJson(group));
                                }
                                obj.put("groups", groups);
                                data.add(obj.toString());
                            } else {
                                notFound = true;
                            }
                        }

                        // One miss discards any user that was found, so a known name with an
                        // unknown uuid still gives 404. A body with neither key skips both lookups
                        // and returns 200 with [].
                        if(notFound) {
                            JSONObject obj = new JSONObject();
                            obj.put("status", "error");
                            obj.put("msg", translator.getSentence("api.uperms.users.notFound"));
                            response = obj.toString();
                            responseCode = 404;

                            Functions.SendDebug(translator.getSentence("api.uperms.users.notFound"));
                        } else {
                            // ArrayList.toString joins the object strings in brackets, so two
                            // found users give [{...}, {...}].
                            response = data.toString();
                            responseCode = 200;

                            Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.gotUsers"));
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
            // The plugin check failure is sent with status 200, so only the status field in the
            // body shows the error.
            responseCode = 200;
            Functions.SendDebug(translator.getSentence("api.uperms.toOldVersion"));
        }

        response = response.trim();

        String encoding = "UTF-8";
        t.getResponseHeaders().set("Content-Type","application/json; charset="+ encoding);

        // The length is the UTF-8 byte count, so a name containing é counts as two bytes, not one.
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
