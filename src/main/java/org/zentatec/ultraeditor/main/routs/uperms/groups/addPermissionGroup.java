/*
 * Handles an HTTP request that adds one permission node to an existing group, with optional
 * expiration, sign, world and server. It applies the same plugin and Auth checks as the other
 * group routes, then reads a JSON body that names the group in oldName and the node in permission.
 * group.newPermission returns a PermissionCreator, and the optional fields are set on it one by
 * one. create() is called only after every requested option has been applied. Every outcome is
 * collected into response and responseCode and written once at the end as a JSON reply.
 */
package org.zentatec.ultraeditor.main.routs.uperms.groups;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import me.TechsCode.UltraPermissions.UltraPermissions;
import me.TechsCode.UltraPermissions.UltraPermissionsAPI;
import me.TechsCode.UltraPermissions.storage.PermissionCreator;
import me.TechsCode.UltraPermissions.storage.objects.Group;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class addPermissionGroup implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();
        // Only the first Auth value is passed to CheckAuth. A missing header gives 401 with the
        // missingKey sentence, and the body is never read.
        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status","error");
        defaultResponse.put("msg","Unknown");
        String response = defaultResponse.toString();
        int responseCode = 500;
        if (Functions.isPluginValid("UltraPermissions")){
            if (Key != null){
                if(!new Functions().CheckAuth(Key.get(0))) {
                    JSONObject obj = new JSONObject();
                    obj.put("status","error");
                    obj.put("msg",translator.getSentence("api.invalidKey"));
                    response = obj.toString();
                    responseCode = 401;
                    Functions.SendDebug(translator.getSentence("api.invalidKey"));
                }else {
                    InputStreamReader isr =  new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
                    BufferedReader br = new BufferedReader(isr);

                    StringBuilder sb = new StringBuilder();
                    String line;
                    // Lines are rejoined with "\n" and the result is trimmed, so leading and
                    // trailing whitespace of the body never reaches the parser.
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }

                    String body = sb.toString().trim();
                    JsonObject json = Functions.ParseJSONObject(body);
                    // A missing oldName is answered with 404 and the api.uperms.missingId
                    // sentence, not the missingOldName sentence used by the inherit and delete
                    // routes.
                    if (json.has("oldName")){

                        String oldName = json.get("oldName").getAsString();
                        UltraPermissionsAPI api = UltraPermissions.getAPI();

                        // orElse(null) turns the lookup into a single call. The null check below
                        // has to come before any use of group.
                        Group group = api.getGroups().name(oldName).orElse(null);

                        if (group == null) {
                            //result
                            JSONObject obj = new JSONObject();
                            obj.put("status","error" );
                            obj.put("msg", translator.getSentence("api.uperms.groupNotFound"));
                            response = obj.toString();
                            responseCode = 404;

                            Functions.SendDebug(translator.getSentence("api.uperms.groupNotFound"));
                        } else if (json.has("permission")) {

                            String newPermissions = json.get("permission").getAsString();
                            // newPermission only starts a PermissionCreator for the given node
                            // string. The options below are applied to that creator, and create()
                            // is called once after all of them.
                            PermissionCreator permission = group.newPermission(newPermissions);

                            // Any Exception thrown while options are applied skips create() and
                            // yields 400 with the unknownError sentence. This includes
                            // NumberFormatException from expiration and conversion errors from the
                            // getAs calls.
                            try {
                                if (json.has("expiration")) {
                                    // The value is read as a string and then parsed, so both 3600
                                    // and "3600" are accepted. A non-numeric value makes parseLong
                                    // throw NumberFormatException, answered by the catch below.
                                    long newExpiration = Long.parseLong(json.get("expiration").getAsString());
                                    Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.addPermission.setExperation").replaceAll("%expiration%",String.valueOf(newExpiration)));
                                    // expiration is given in seconds from now; 0 means no expiration
                                    if (newExpiration == 0) {
                                        permission.setExpiration(0);
                                    } else {
                                        // Seconds become milliseconds before being added to the
                                        // current time. For example, 3600 becomes 3,600,000 ms, so
                                        // the permission expires one hour after the request is
                                        // handled.
                                        newExpiration = newExpiration * 1000;
                                        permission.setExpiration(System.currentTimeMillis() + newExpiration);
                                    }
                                }
                                if (json.has("positive")) {
                                    // Gson's getAsBoolean also accepts a string and parses it, so
                                    // "true" in any letter case gives true, while any other
                                    // string, or a number such as 1, gives false.
                                    boolean newPositive = json.get("positive").getAsBoolean();
                                    Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.addPermission.setPositive").replaceAll("%positive%",String.valueOf(newPositive)));
                                    permission.setPositive(newPositive);
                                }
                                if (json.has("world")) {
                                    String newWorld = json.get("world").getAsString();
                                    // The debug line is written before the empty-string check, so
                                    // clearing the world logs an empty value.
                                    Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.addPermission.setWorld").replace("%world%",newWorld));
                                    // An empty world is passed on to setWorld as null rather than
                                    // as "".
                                    if (newWorld.equals("")) {
                                        newWorld = null;
                                    }
                                    permission.setWorld(newWorld);
                                }
                                if (json.has("server")) {
                                    String newServer = json.get("server").getAsString();
                                    Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.addPermission.setServer").replace("%server%",newServer));
                                    // An empty server is passed on to setServer as null, following
                                    // the same rule as world.
                                    if (newServer.equals("")) {
                                        newServer = null;
                                    }
                                    permission.setServer(newServer);
                                }
                                // This is the only call that commits the creator. It runs after
                                // every option present in the body has been set.
                                permission.create();

                                //result
                                JSONObject obj = new JSONObject();
                                obj.put("status", "success");
                                // The success msg is fixed English text, while the debug line
                                // below uses the translated addPermission.success sentence with
                                // %permissions% and %group% filled in.
                                obj.put("msg", "Permission added");
                                response = obj.toString();
                                responseCode = 200;

                                Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.addPermission.success")
                                        .replace("%permissions%",newPermissions)
                                        .replace("%group%",group.getName()));
                            } catch (Exception e) {
                                //result
                                JSONObject obj = new JSONObject();
                                obj.put("status", "error");
                                obj.put("msg", translator.getSentence("api.unknownError"));
                                response = obj.toString();
                                responseCode = 400;

                                // Only the exception's message, not its stack trace, goes to the
                                // debug output.
                                Functions.SendDebug(e.getMessage());
                            }
                        }else {
                            //result
                            JSONObject obj = new JSONObject();
                            obj.put("status","error" );
                            obj.put("msg", translator.getSentence("api.uperms.groups.missingPermission"));
                            response = obj.toString();
                            responseCode = 404;

                            Functions.SendDebug(translator.getSentence("api.uperms.groups.missingPermission"));
                        }
                    }else {
                        //result
                        JSONObject obj = new JSONObject();
                        obj.put("status","error" );
                        obj.put("msg", translator.getSentence("api.uperms.missingId"));
                        response = obj.toString();
                        responseCode = 404;

                        Functions.SendDebug(translator.getSentence("api.uperms.missingId"));
                    }
                }
            }else {
                JSONObject obj = new JSONObject();
                obj.put("status","error");
                obj.put("msg",translator.getSentence("api.missingKey"));
                response = obj.toString();
                responseCode = 401;
                Functions.SendDebug(translator.getSentence("api.missingKey"));
            }
        }else {
            JSONObject obj = new JSONObject();
            obj.put("status","error");
            obj.put("msg", translator.getSentence("api.uperms.toOldVersion"));
            response = obj.toString();
            // A rejected plugin check is answered with HTTP 200 and an error body.
            responseCode = 200;

            Functions.SendDebug(translator.getSentence("api.uperms.toOldVersion"));
        }

        response = response.trim();

        String encoding = "UTF-8";

        t.getResponseHeaders().set("Content-Type", "application/json; charset="+encoding);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // The declared length is the byte count of the UTF-8 encoding, which differs from
        // response.length() whenever msg holds non-ASCII characters.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        // Closing the response body stream completes the exchange.
        os.close();
    }
}
