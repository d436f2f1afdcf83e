/*
 * Serves every UltraPermissions permission entry as a JSON array, behind the same plugin and
 * Auth-key checks as the other routes here. Each object records key, id, node name, world, server,
 * positive and bungee flags, expiry state and remaining time. It also resolves the holder, group
 * or user, to that holder's key by looking up the holder's name in the group or user list. Absent
 * optional values are written as empty strings, so every object carries the same set of keys. The
 * resulting string and status code go to one shared send step at the end.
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
import me.TechsCode.UltraPermissions.storage.objects.Group;
import me.TechsCode.UltraPermissions.storage.objects.Permission;
import me.TechsCode.UltraPermissions.storage.objects.User;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class getPermissions implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {
        //Get data
        Translator translator = new Translator();

        // Only the first Auth header value is checked; a missing header gives null and the 401
        // branch below.
        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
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

                    // Objects are built in the API's iteration order and serialized one by one;
                    // the list's toString later wraps them as a JSON array.
                    for (Permission p : api.getPermissions()) {
                        JSONObject obj = new JSONObject();
                        obj.put("key",p.getKey());
                        obj.put("id",p.getId());
                        // The holder fields are filled only when the holder reference resolves to
                        // an object; otherwise all three are sent as empty strings.
                        if (p.getHolder().get().isPresent()){
                            String holderName = p.getHolder().getName();
                            String holderKey = "";
                            if(p.getHolder().isGroup()){

                                // The holder is known here only by name, so the group's key is
                                // found by searching the group list for that name.
                                holderKey = api.getGroups().name(holderName).get().getKey();

                                obj.put("holderType", "group");
                            }else{

                                // The same name-based search as for groups, but in the user list,
                                // to reach the user's key.
                                holderKey = api.getUsers().name(holderName).get().getKey();

                                obj.put("holderType", "user");
                            }
                            obj.put("holderName",p.getHolder().getName());
                            obj.put("holder",holderKey);

                        }else {
                            obj.put("holderName", "");
                            obj.put("holderType", "");
                            obj.put("holder", "");
                        }
                        // This is the permission node name, sent separately from the key and id
                        // above.
                        obj.put("permission", p.getName());
                        if (p.getWorld().isPresent()) {
                            obj.put("world", p.getWorld().get());
                        }else{
                            obj.put("world", "");
                        }
                        if (p.getServer().isPresent()){
                            obj.put("server", p.getServer().get());
                        }else {
                            obj.put("server", "");
                        }
                        obj.put("positive",p.isPositive());
                        obj.put("bungeePermission",p.isBungeePermission());
                        obj.put("expired",p.isExpired());
                        // The value sent is expiration minus the current time in milliseconds. For
                        // example, expiration 1,000,060,000 at now 1,000,000,000 gives 60000, and
                        // an expiration already past gives a negative number.
                        obj.put("expiration",p.getExpiration() - System.currentTimeMillis());
                        obj.put("permanent",p.isPermanent());


                        data.add(obj.toString());
                    }

                    // Joins the serialized objects into [a, b] form; with no permissions the body
                    // is [].
                    response = data.toString();
                    responseCode = 200;

                    Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.permissions.gotAll.success"));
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
            // A failed plugin check answers 200 with an error status in the body.
            responseCode = 200;

            Functions.SendDebug(translator.getSentence("api.uperms.toOldVersion"));
        }





        //Send data

        response = response.trim();
        String encoding = "UTF-8";
        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // The byte length, not the string length, is required, since UTF-8 characters can take
        // more than one byte.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
