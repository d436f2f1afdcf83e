/*
 * Changes fields of one existing UltraPermissions permission from a JSON request body. After the
 * plugin and Auth header checks, the body must hold "oldPermission", an integer used to find the
 * permission. Each of "permission", "positive", "expiration", "world" and "server" that is present
 * is then applied in that order, and any that are absent leave their field as it is. Each change
 * is logged through SendDebug before its setter runs, and any exception inside the update block
 * turns the reply into a 400 error.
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
import java.util.List;

import me.TechsCode.UltraPermissions.UltraPermissions;
import me.TechsCode.UltraPermissions.UltraPermissionsAPI;
import me.TechsCode.UltraPermissions.storage.objects.Permission;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class updatePermission implements HttpHandler {

    @Override
    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();

        // The lookup returns null when no Auth header was sent, and only its first value is
        // checked.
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
                    InputStreamReader isr = new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
                    BufferedReader br = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // Lines are rejoined with "\n" and trimmed, so the newline added after the
                    // last line is dropped before parsing.
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    String body = sb.toString().trim();

                    JsonObject json = Functions.ParseJSONObject(body);

                    UltraPermissionsAPI api = UltraPermissions.getAPI();
                    // Without "oldPermission" nothing is changed and the reply is 404.
                    if(json.has("oldPermission")) {
                        try {
                            // Only the first entry returned by key(...) is updated. An unknown
                            // key or a value that cannot be parsed is answered by the catch below.
                            int oldPermission = json.get("oldPermission").getAsInt();
                            Permission p = api.getPermissions().key(oldPermission).get(0);
                            if(json.has("permission")) {
                                String permission =  json.get("permission").getAsString();
                                // The message is logged before setName, so p.getName() here still
                                // gives the previous name; every later message, including the
                                // success reply, shows the new name.
                                Functions.SendDebug("Uperms > "+translator.getSentence("api.uperms.permissions.update.setName").replace("%oldPermission%", p.getName()).replace("%newPermission%", permission));
                                p.setName(permission);
                            }
                            if(json.has("positive")) {
                                boolean positive =  json.get("positive").getAsBoolean();
                                Functions.SendDebug("Uperms > "+translator.getSentence("api.uperms.permissions.update.setPositive").replace("%oldPermission%", p.getName()).replace("%positive%", String.valueOf(positive)));
                                p.setPositive(positive);
                            }
                            // Expiration is read as text and then parsed as a long, so both 3600
                            // and "3600" are accepted, while 3600.5 throws and is answered with
                            // 400.
                            if(json.has("expiration")) {
                                long expiration =  Long.parseLong(json.get("expiration").getAsString());
                                Functions.SendDebug("Uperms > "+translator.getSentence("api.uperms.permissions.update.setExperation").replace("%oldPermission%", p.getName()).replace("%expiration%", String.valueOf(expiration)));
                                // Zero is stored as it is; any other value is taken as seconds
                                // from now, so 3600 at a current time of 1,000,000,000 ms stores
                                // 1,003,600,000.
                                if(expiration == 0L){
                                    p.setExpiration(0L);
                                }else{
                                    expiration = expiration * 1000L;
                                    p.setExpiration(System.currentTimeMillis() + expiration);
                                }
                            }
                            if(json.has("world")) {
                                String world =  json.get("world").getAsString();
                                Functions.SendDebug("Uperms > "+translator.getSentence("api.uperms.permissions.update.setWorld").replace("%oldPermission%", p.getName()).replace("%world%", world));
                                p.setWorld(world);
                            }
                            if(json.has("server")) {
                                String server =  json.get("server").getAsString();
                                Functions.SendDebug("Uperms > "+translator.getSentence("api.uperms.permissions.update.setServer").replace("%oldPermission%", p.getName()).replace("%server%", server));
                                p.setServer(server);
                            }

                            JSONObject obj = new JSONObject();
                            obj.put("status", "success");
                            obj.put("msg", translator.getSentence("api.uperms.permissions.update.success").replace("%oldPermission%", p.getName()));
                            response = obj.toString();
                            responseCode = 200;
                            Functions.SendDebug("Uperms > "+translator.getSentence("api.uperms.permissions.update.success").replace("%oldPermission%", p.getName()));
                        } catch (Exception e) {
                            JSONObject obj = new JSONObject();
                            obj.put("status", "error");
                            obj.put("msg", translator.getSentence("api.unknownError"));
                            response = obj.toString();
                            responseCode = 400;
                            // Only the exception message goes to the debug output; no stack trace
                            // is printed.
                            Functions.SendDebug(e.getMessage());
                        }
                    }else {
                        JSONObject obj = new JSONObject();
                        obj.put("status", "error");
                        obj.put("msg", translator.getSentence("api.uperms.permissions.update.missingOldPermission"));
                        response = obj.toString();
                        responseCode = 404;
                        Functions.SendDebug("Uperms > "+translator.getSentence("api.uperms.permissions.update.missingOldPermission"));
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
            responseCode = 200;
            Functions.SendDebug(translator.getSentence("api.uperms.toOldVersion"));
        }

        response = response.trim();
        String encoding = "UTF-8";
        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);

        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // The UTF-8 byte count is declared as the body length, and the headers must be sent before
        // the body is written.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        // Closing the stream ends the exchange.
        os.close();
    }
}
