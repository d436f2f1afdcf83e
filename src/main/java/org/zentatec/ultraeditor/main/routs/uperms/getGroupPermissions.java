/*
 * Lists every permission attached to one UltraPermissions group, named by the name field of the
 * JSON body. The request passes the plugin check, the Auth header check and CheckAuth. Each
 * Permission is then flattened into a JSONObject holding its key, id, holder, permission name,
 * world, server, flags and time to expiry, and the objects are sent as one JSON array text. Absent
 * optional values become empty strings, so every object carries the same keys. A missing name
 * field or an unknown group gives 404.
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
import me.TechsCode.UltraPermissions.storage.objects.Permission;
import me.TechsCode.UltraPermissions.storage.objects.User;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class getGroupPermissions implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {
        // Get messages
        Translator translator = new Translator();

        // This is null without an Auth header, and only its first value is checked.
        List<String> Key = t.getRequestHeaders().get("Auth");

        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        int responseCode = 500;
        if (Functions.isPluginValid("UltraPermissions")) {
            if (Key != null) {
                if (new Functions().CheckAuth(Key.get(0))) {
                    UltraPermissionsAPI api = UltraPermissions.getAPI();

                    InputStreamReader isr = new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
                    BufferedReader br = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }

                    // The body is joined line by line and trimmed before parsing. Nothing here is
                    // inside a try, so a parse exception is not mapped to a reply.
                    String body = sb.toString().trim();
                    JsonObject json = Functions.ParseJSONObject(body);

                    if (json.has("name")) {
                        String groupName = json.get("name").getAsString();

                        // The group is looked up by name twice, once to test for presence and once
                        // to fetch it.
                        if (api.getGroups().name(groupName).isPresent()) {
                            Group g = api.getGroups().name(groupName).get();

                            // Each entry is a JSON object's text. ArrayList.toString joins the
                            // entries into [{...}, {...}], or [] for a group without permissions.
                            ArrayList<String> data = new ArrayList<>();

                            for (final Permission p : g.getPermissions()) {
                                JSONObject obj = new JSONObject();
                                obj.put("key", p.getKey());
                                obj.put("id", p.getId());

                                // With a holder present, its key is found by looking its name up
                                // again, among groups when isGroup is true and otherwise among
                                // users. With no holder, holderName, holderType and holder are all
                                // empty strings.
                                if (p.getHolder().get().isPresent()) {
                                    String holderName = p.getHolder().getName();
                                    String holderKey = "";
                                    if (p.getHolder().isGroup()) {
                                        holderKey = api.getGroups().name(holderName).get().getKey();
                                        obj.put("holderType", "group");
                                    } else {
                                        holderKey = api.getUsers().name(holderName).get().getKey();
                                        obj.put("holderType", "user");
                                    }
                                    // holderName is the name used for the lookup, while holder
                                    // carries the key of the object that lookup returned.
                                    obj.put("holderName", p.getHolder().getName());
                                    obj.put("holder", holderKey);
                                } else {
                                    obj.put("holderName", "");
                                    obj.put("holderType", "");
                                    obj.put("holder", "");
                                }


                                // The permission field carries p.getName(), separate from the key
                                // and id fields written above.
                                obj.put("permission", p.getName());

                                // When there is no world or server, an empty string is sent in its
                                // place, so clients can read both keys unconditionally.
                                if (p.getWorld().isPresent()) {
                                    obj.put("world", p.getWorld().get());
                                } else {
                                    obj.put("world", "");
                                }

                                if (p.getServer().isPresent()) {
                                    obj.put("server", p.getServer().get());
                                } else {
                                    obj.put("server", "");
                                }

                                obj.put("positive", p.isPositive());

                                obj.put("bungeePermission", p.isBungeePermission());

                                // expired comes straight from isExpired. The expiration value
                                // below is getExpiration() minus System.currentTimeMillis(): an
                                // expiry 60000 ahead sends 60000, and one already past sends a
                                // negative number.
                                obj.put("expired", p.isExpired());

                                // Remaining time until expiry
                                obj.put("expiration", p.getExpiration() - System.currentTimeMillis());

                                // The permanent flag is sent alongside expiration, so clients can
                                // tell permanent permissions apart without reading the time value.
                                obj.put("permanent", p.isPermanent());

                                data.add(obj.toString());
                            }

                            // On success the body is the bare array, with no status/msg wrapper.
                            response = data.toString();
                            responseCode = 200;
                            Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.gotPermissions.success"));
                        } else {
                            JSONObject obj = new JSONObject();
                            obj.put("status", "error");
                            obj.put("msg", translator.getSentence("api.uperms.groupNotFound"));
                            response = obj.toString();
                            responseCode = 404;
                            Functions.SendDebug(translator.getSentence("api.uperms.groupNotFound"));
                        }
                    } else {
                        JSONObject obj = new JSONObject();
                        obj.put("status", "error");
                        obj.put("msg", translator.getSentence("api.uperms.groups.missingGroupName"));
                        response = obj.toString();
                        // A body without a name field is answered with 404 and the
                        // missingGroupName message.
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
        // The length is the UTF-8 byte count, which can exceed the character count for non-ASCII
        // group or permission names.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
