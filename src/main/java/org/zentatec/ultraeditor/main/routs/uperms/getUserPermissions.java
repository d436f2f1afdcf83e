/*
 * Answers an HTTP request with the permission entries of one UltraPermissions user as a JSON
 * array. The handler checks in order that the plugin passes Functions.isPluginValid, that an Auth
 * header is present and accepted by CheckAuth, and that the request body carries a "uuid". The
 * first check that fails picks the error message and status code. On success each Permission
 * becomes one flat JSON object, and the reply is written once at the end with the chosen code and
 * a UTF-8 JSON content type.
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
import java.util.UUID;

import me.TechsCode.UltraPermissions.UltraPermissions;
import me.TechsCode.UltraPermissions.UltraPermissionsAPI;
import me.TechsCode.UltraPermissions.storage.objects.Group;
import me.TechsCode.UltraPermissions.storage.objects.Permission;
import me.TechsCode.UltraPermissions.storage.objects.User;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class getUserPermissions implements HttpHandler {

    @Override
    public void handle(HttpExchange t) throws IOException {
        // A new Translator is made for each request, and every error and debug message is taken
        // from it through getSentence keys.
        Translator translator = new Translator();

        // The lookup returns null when no Auth header was sent; when several values are sent only
        // the first is passed to CheckAuth.
        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        // Each branch below sets its own code and message: 401 for the plugin, key, missing-uuid
        // and unknown-user cases, 400 when the try block throws, and 200 on success.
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
                    InputStreamReader isr = new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
                    BufferedReader br = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // Lines are rejoined with "\n" and the final trim removes the trailing
                    // newline, so a one-line body reaches the parser unchanged.
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    String body = sb.toString().trim();

                    JsonObject json = Functions.ParseJSONObject(body);
                    if (json.has("uuid")) {
                        try {
                            // UUID.fromString throws IllegalArgumentException for text that is not
                            // a UUID, and the catch below answers it.
                            UUID uid = UUID.fromString(json.get("uuid").getAsString());
                            // The user is looked up by UUID twice, once to test that it exists and
                            // once to fetch it.
                            if(api.getUsers().uuid(uid).isPresent()){
                                User u = api.getUsers().uuid(uid).get();

                                // Each element is the JSON text of one permission rather than a
                                // JSONObject, so the list's toString later supplies the
                                // surrounding brackets.
                                ArrayList<String> data = new ArrayList<>();
                                for(Permission p : u.getPermissions()){
                                    JSONObject obj = new JSONObject();
                                    obj.put("key", p.getKey());
                                    obj.put("id", p.getId());

                                    // Every object gets holderName, holderType and holder; when
                                    // there is no holder all three are empty strings, so clients
                                    // always see the same keys.
                                    if(p.getHolder().get().isPresent()) {
                                        String holderName = p.getHolder().getName();
                                        String holderKey = "";

                                        if (p.getHolder().isGroup()) {
                                            // The holder's key is found by looking its name up
                                            // again among groups or users; if that lookup comes
                                            // back empty, get() throws and the catch answers with
                                            // 400.
                                            holderKey = api.getGroups().name(holderName).get().getKey();
                                            obj.put("holderType", "group");
                                        } else {
                                            holderKey = api.getUsers().name(holderName).get().getKey();
                                            obj.put("holderType", "user");
                                        }
                                        obj.put("holderName", p.getHolder().getName());
                                        obj.put("holder", holderKey);
                                    }else{
                                        obj.put("holderName", "");
                                        obj.put("holderType", "");
                                        obj.put("holder", "");
                                    }

                                    obj.put("permission", p.getName());

                                    if(p.getWorld().isPresent()){
                                        obj.put("world", p.getWorld().get());
                                    }else{
                                        obj.put("world", "");
                                    }
                                    if(p.getServer().isPresent()){
                                        obj.put("server", p.getServer().get());
                                    }else{
                                        obj.put("server", "");
                                    }
                                    obj.put("positive", p.isPositive());
                                    obj.put("bungeePermission", p.isBungeePermission());
                                    obj.put("expired", p.isExpired());

                                    // Sent as milliseconds remaining rather than as an absolute
                                    // time: an expiration of 1,000,060,000 read at 1,000,000,000
                                    // gives 60000, and a time already past gives a negative
                                    // number.
                                    obj.put("expiration", (p.getExpiration() - System.currentTimeMillis()));

                                    obj.put("permanent", p.isPermanent());
                                    data.add(obj.toString());
                                }
                                // ArrayList.toString joins the elements with ", " inside brackets,
                                // which gives a JSON array such as [{...}, {...}]; a user with no
                                // permissions yields [].
                                response = data.toString();
                                responseCode = 200;
                                Functions.SendDebug("Uperms > "+translator.getSentence("api.uperms.users.gotPermissions.success"));
                            }else{
                                JSONObject obj = new JSONObject();
                                obj.put("status", "error");
                                obj.put("msg", translator.getSentence("api.uperms.users.notFound"));
                                response = obj.toString();
                                // An unknown UUID is answered with 401, the same code the
                                // authorisation failures use.
                                responseCode = 401;
                                Functions.SendDebug(translator.getSentence("api.uperms.users.notFound"));
                            }
                        } catch (Exception e) {
                            JSONObject obj = new JSONObject();
                            obj.put("status", "error");
                            obj.put("msg", translator.getSentence("api.unknownError"));
                            response = obj.toString();
                            responseCode = 400;
                            // Unlike the other failures, this path prints the stack trace instead
                            // of calling SendDebug.
                            e.printStackTrace();
                        }
                    } else {
                        JSONObject obj = new JSONObject();
                        obj.put("status", "error");
                        obj.put("msg", translator.getSentence("api.server.missingUuid"));
                        response = obj.toString();
                        responseCode = 401;
                        Functions.SendDebug(translator.getSentence("api.server.missingUuid"));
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
            responseCode = 401;
            Functions.SendDebug(translator.getSentence("api.uperms.toOldVersion"));
        }

        response = response.trim();
        String encoding = "UTF-8";
        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);

        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // The declared length is the UTF-8 byte count, not the character count, because non-ASCII
        // text such as "é" takes two bytes; the headers must be sent before the body stream is
        // written.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        // Closing the body stream completes the exchange.
        os.close();
    }
}
