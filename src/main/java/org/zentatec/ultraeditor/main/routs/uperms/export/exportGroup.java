/*
 * Answers an HTTP request for one permission group. After the plugin check and the Auth header
 * check pass, it reads a JSON body, takes its name field and looks the group up through the
 * UltraPermissions API. The group comes back as a one-element JSON array whose object also holds
 * its permissions and an inherits array of the inherited groups that still resolve. Each branch
 * sets only response and responseCode, and the shared tail writes that text as UTF-8 JSON. A
 * failed key check gives 401 and an unknown group 404, while a failed plugin check gives an error
 * body with status 200.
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
import java.util.Optional;

import me.TechsCode.UltraPermissions.UltraPermissions;
import me.TechsCode.UltraPermissions.UltraPermissionsAPI;
import me.TechsCode.UltraPermissions.storage.objects.Group;
import me.TechsCode.base.storage.Stored;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class exportGroup implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();
        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        // This stays 500 with the Unknown message when the body has no name key, because that
        // branch sets neither value.
        int responseCode = 500;

        if(Functions.isPluginValid("UltraPermissions")){
            if(Key != null) {
                // Only the first value of the Auth header is passed to CheckAuth; any further
                // values are ignored.
                if(new Functions().CheckAuth(Key.get(0))) {

                    // Read the request body as text
                    InputStreamReader isr =  new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
                    BufferedReader br = new BufferedReader(isr);

                    StringBuilder sb = new StringBuilder();
                    String line;
                    // Each line gets a newline appended, so CRLF input arrives as LF. The trim
                    // below then drops the last newline and any outer whitespace.
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                        sb.append("\n");
                    }


                    String body = sb.toString().trim();
                    JsonObject json = Functions.ParseJSONObject(body);
                    if(json.has("name")){
                        String groupName = json.get("name").getAsString();

                        UltraPermissionsAPI api = UltraPermissions.getAPI();

                        ArrayList<String> data = new ArrayList<>();

                        // A name that matches no group makes this Optional empty and leads to the
                        // 404 branch.
                        if (api.getGroups().name(groupName).isPresent()) {
                            Group g = api.getGroups().name(groupName).get();
                            JSONObject obj = Functions.createGroupJson(g);
                            // A method reference is passed in place of a permission list, so
                            // Functions decides when getPermissions is called.
                            obj.put("permissions", Functions.createGroupPermissionJson(g::getPermissions));
                            JSONArray inherits = new JSONArray();
                            for (Stored<Group> groupStored : g.getInheritedGroups()) {
                                Optional<Group> optionalGroup = groupStored.get();
                                // A stored reference with no group behind it is skipped, so
                                // inherits can hold fewer entries than getInheritedGroups.
                                if (!optionalGroup.isPresent()) continue;
                                Group group = optionalGroup.get();
                                inherits.add(Functions.createGroupJson(group));
                            }
                            obj.put("inherits", inherits);

                            data.add(obj.toString());
                            // ArrayList.toString wraps the entries in brackets and joins them with
                            // a comma and a space, so the single object string {...} becomes the
                            // JSON array [{...}].
                            response = data.toString();
                            responseCode = 200;

                            Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.gotGroups"));
                        } else {
                            JSONObject obj = new JSONObject();
                            obj.put("status", "error");
                            obj.put("msg", translator.getSentence("api.uperms.groupNotFound"));
                            response = obj.toString();
                            responseCode = 404;

                            Functions.SendDebug(translator.getSentence("api.uperms.groupNotFound"));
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
            // This error goes out with status 200, so a client must read the status field to tell
            // it from success.
            responseCode = 200;
            Functions.SendDebug(translator.getSentence("api.uperms.toOldVersion"));
        }

        response = response.trim();

        String encoding = "UTF-8";
        // The header must be set before sendResponseHeaders, because that call sends the headers.
        t.getResponseHeaders().set("Content-Type","application/json; charset="+ encoding);

        // The length must be the UTF-8 byte count, not the character count. A name containing é is
        // one character but two bytes, and a short length would cut off the body.
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
