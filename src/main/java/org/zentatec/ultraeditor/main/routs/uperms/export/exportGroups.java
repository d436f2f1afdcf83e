/*
 * Answers an HTTP request for every permission group. After the plugin check and the Auth header
 * check, it walks all groups from the UltraPermissions API and returns them as one JSON array.
 * Each entry is built the same way as in the single-group export, with permissions and an inherits
 * array of the inherited groups that still resolve. Branches set only response and responseCode,
 * and the shared tail writes the text as UTF-8 JSON. With no groups the reply is 200 with [].
 */
package org.zentatec.ultraeditor.main.routs.uperms.export;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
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

public class exportGroups implements HttpHandler {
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

                    for (Group g : api.getGroups()) {
                        JSONObject obj = Functions.createGroupJson(g);
                        // The permissions are handed over as a method reference, so Functions
                        // decides when getPermissions runs.
                        obj.put("permissions", Functions.createGroupPermissionJson(g::getPermissions));
                        JSONArray inherits = new JSONArray();
                        for (Stored<Group> groupStored : g.getInheritedGroups()) {
                            Optional<Group> optionalGroup = groupStored.get();
                            // An inherited reference with no group behind it is dropped, not sent
                            // as null.
                            if (!optionalGroup.isPresent()) continue;
                            Group group = optionalGroup.get();
                            inherits.add(Functions.createGroupJson(group));
                        }
                        obj.put("inherits", inherits);
                        // Each group is stored as finished JSON text. data.toString later joins
                        // the entries as [{...}, {...}], which reads as a JSON array because every
                        // entry is an object string.
                        data.add(obj.toString());
                    }

                    response = data.toString();
                    responseCode = 200;
                    Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.gotGroups"));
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
            // The plugin check failure is reported with status 200, so only the status field in
            // the body marks it as an error.
            responseCode = 200;
            Functions.SendDebug(translator.getSentence("api.uperms.toOldVersion"));
        }

        response = response.trim();

        String encoding = "UTF-8";
        t.getResponseHeaders().set("Content-Type","application/json; charset="+ encoding);

        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // The byte count of the UTF-8 text is sent as the length, since non-ASCII names take more
        // bytes than characters.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
