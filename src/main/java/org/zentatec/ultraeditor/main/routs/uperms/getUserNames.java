/*
 * Lists every user known to UltraPermissions as a JSON array of small objects holding UUID, name
 * and super-admin flag. It applies the same plugin check and Auth-key check as the other routes
 * here, and builds each user's object in the API's iteration order. The joined string and status
 * code then go to a shared send step that writes UTF-8 JSON.
 */
package org.zentatec.ultraeditor.main.routs.uperms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import me.TechsCode.UltraPermissions.UltraPermissions;
import me.TechsCode.UltraPermissions.UltraPermissionsAPI;
import me.TechsCode.UltraPermissions.storage.objects.User;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class getUserNames implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();

        // Only the first Auth value is checked; when the header is absent the 401 branch below
        // runs.
        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        // Every branch below replaces this fallback, so the 500 response is not sent from this
        // handler.
        String response = defaultResponse.toString();

        int responseCode = 500;

        if (Functions.isPluginValid("UltraPermissions")) {
            if (Key != null) {
                if (!new Functions().CheckAuth(Key.get(0))) {
                    //Auth error
                    JSONObject obj = new JSONObject();
                    obj.put("status", "error");
                    obj.put("msg", translator.getSentence("api.invalidKey"));

                    response = obj.toString();
                    responseCode = 401;

                    Functions.SendDebug(translator.getSentence("api.invalidKey"));
                }else{
                    //Yes Auth API KEY YIPPY
                    UltraPermissionsAPI api = UltraPermissions.getAPI();


                    ArrayList<String> data = new ArrayList<>();

                    // No request body is read; the full user list is returned in one response,
                    // without paging.
                    for (User u : api.getUsers()) {

                        JSONObject obj = new JSONObject();
                        // The UUID is sent in the same string form that getUserGroups and
                        // getUserInfo parse with UUID.fromString.
                        obj.put("uuid",u.getUuid().toString());
                        obj.put("name",u.getName());
                        obj.put("superAdmin",u.isSuperadmin());
                        data.add(obj.toString());
                    }

                    // ArrayList.toString wraps the serialized objects as [a, b], a JSON array
                    // text; with no users the body is [].
                    response = data.toString();
                    responseCode = 200;

                    Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.users.gotNames.success"));
                }
            }else{
                JSONObject obj = new JSONObject();
                obj.put("status", "error");
                obj.put("msg", translator.getSentence("api.missingKey"));

                response = obj.toString();
                responseCode = 401;

                Functions.SendDebug(translator.getSentence("api.missingKey"));
            }
        }else{
            //Plugin not found error
            JSONObject obj = new JSONObject();
            obj.put("status", "error");
            obj.put("msg", translator.getSentence("api.uperms.toOldVersion"));

            response = obj.toString();
            // A failed plugin check answers 401 here, the same code as a missing or rejected key.
            responseCode = 401;

            Functions.SendDebug(translator.getSentence("api.uperms.toOldVersion"));
        }





        //Send data

        response = response.trim();
        String encoding = "UTF-8";
        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // Headers, including Content-Type, must be set before this call; the length is the UTF-8
        // byte count.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        // Closing the body stream completes the exchange.
        os.close();
    }
}
