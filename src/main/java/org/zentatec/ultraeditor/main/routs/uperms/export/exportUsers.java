/*
 * Answers an HTTP request for every user. After the plugin check and the Auth header check, it
 * walks all users from the UltraPermissions API and returns one JSON array of user objects. Each
 * object holds uuid, name, prefix, suffix, superAdmin, permissions and the user's active groups,
 * the same shape the single-user export builds. Branches set only response and responseCode, and
 * the shared tail writes UTF-8 JSON. No request body is read.
 */
package org.zentatec.ultraeditor.main.routs.uperms.export;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import me.TechsCode.UltraPermissions.UltraPermissions;
import me.TechsCode.UltraPermissions.UltraPermissionsAPI;
import me.TechsCode.UltraPermissions.storage.objects.Group;
import me.TechsCode.UltraPermissions.storage.objects.User;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class exportUsers implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();
        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        // Every branch below replaces this default, so a call that returns normally never sends
        // 500 with Unknown.
        int responseCode = 500;

        if(Functions.isPluginValid("UltraPermissions")){
            if(Key != null) {
                // Only the first value of the Auth header is checked.
                if(new Functions().CheckAuth(Key.get(0))) {

                    UltraPermissionsAPI api = UltraPermissions.getAPI();

                    ArrayList<String> data = new ArrayList<>();

                    for (User u : api.getUsers()) {
                        JSONObject obj = new JSONObject();
                        obj.put("uuid", u.getUuid().toString());
                        obj.put("name", u.getName());
                        if(u.getPrefix().isPresent()){
                            String prefix = u.getPrefix().get();
                            // Each section sign becomes an ampersand, so §cAdmin is sent as
                            // &cAdmin. A user without a prefix or suffix gets an empty string, so
                            // both keys are present in every object.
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
                        // The permissions are passed as a method reference, so Functions decides
                        // when getPermissions runs.
                        obj.put("permissions", Functions.createGroupPermissionJson(u::getPermissions));
                        JSONArray groups = new JSONArray();
                        // Only the groups from getActiveGroups are listed, each in the
                        // createGroupJson shape.
                        for (Group group: u.getActiveGroups()){
                            groups.add(Functions.createGroupJson(group));
                        }
                        obj.put("groups", groups);
                        // Each user is kept as finished JSON text. data.toString then joins the
                        // entries as [{...}, {...}], or gives [] when there are no users.
                        data.add(obj.toString());
                    }

                    response = data.toString();
                    responseCode = 200;
                    Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.gotUsers"));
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
            // The plugin check failure uses status 200, so a client must read the status field to
            // see it.
            responseCode = 200;
            Functions.SendDebug(translator.getSentence("api.uperms.toOldVersion"));
        }

        response = response.trim();

        String encoding = "UTF-8";
        t.getResponseHeaders().set("Content-Type","application/json; charset="+ encoding);

        // sendResponseHeaders needs the byte length of the UTF-8 text, which is larger than the
        // character count for non-ASCII names.
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
