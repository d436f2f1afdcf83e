/*
 * Answers an HTTP request with every UltraPermissions user as a JSON array of flat objects. The
 * same plugin and Auth header checks as the other handlers run first, and any failure sends a JSON
 * error with status 401; no request body is read. Each user contributes uuid, name, prefix, suffix
 * and superAdmin, and the reply is written once at the end.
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

public class getUsers implements HttpHandler {

    @Override
    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();

        // The lookup returns null when the header is absent, and only its first value is checked.
        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        int responseCode = 500;
        if(Functions.isPluginValid("UltraPermissions")){
            if (Key != null) {
                if (!new Functions().CheckAuth(Key.get(0))) {
                    JSONObject obj = new JSONObject();
                    obj.put("status", "error");
                    obj.put("msg", translator.getSentence("api.invalidKey"));
                    response = obj.toString();
                    responseCode = 401;
                    Functions.SendDebug(translator.getSentence("api.invalidKey"));
                } else {
                    UltraPermissionsAPI api = UltraPermissions.getAPI();
                    // Collects each user's JSON text; the list's toString later wraps the elements
                    // as [{...}, {...}], or gives [] when there are no users.
                    ArrayList<String> data = new ArrayList<>();
                    for(User u : api.getUsers()){
                        JSONObject obj = new JSONObject();
                        obj.put("uuid", u.getUuid().toString());
                        obj.put("name", u.getName());

                        // A missing prefix or suffix is sent as an empty string, so every object
                        // has the same keys.
                        if(u.getPrefix().isPresent()){
                            String prefix = u.getPrefix().get();
                            // Section signs are turned into "&", so a prefix "§cAdmin" is sent as
                            // "&cAdmin"; the suffix gets the same treatment.
                            prefix = prefix.replace("§", "&");
                            obj.put("prefix", prefix);
                        }else{
                            obj.put("prefix", "");
                        }
                        if(u.getSuffix().isPresent()){
                            String suffix = u.getSuffix().get();
                            suffix = suffix.replace("§", "&");
                            obj.put("suffix", suffix);
                        }else{
                            obj.put("suffix", "");
                        }

                        obj.put("superAdmin", u.isSuperadmin());
                        data.add(obj.toString());
                    }
                    response = data.toString();
                    responseCode = 200;
                    Functions.SendDebug("Uperms > "+translator.getSentence("api.uperms.users.gotAll.success"));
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
            responseCode = 401;
            Functions.SendDebug(translator.getSentence("api.uperms.toOldVersion"));
        }

        response = response.trim();
        String encoding = "UTF-8";
        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);

        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // The byte length, not the string length, is declared because the body is sent as UTF-8,
        // and the headers must be sent before the body is written.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        // Closing the stream ends the exchange.
        os.close();
    }
}
