/*
 * Handles an HTTP request that creates a permission group from a JSON body and then applies
 * optional settings to it. After the plugin and Auth checks, name is required.
 * api.newGroup(name).create() makes the group before any option is read. Default, icon, prefix,
 * suffix, server, world and priority are then set in that order directly on the created group.
 * Because creation comes first, a later failure or a rejected priority still leaves the group with
 * whatever settings were applied up to that point. Each outcome is stored in response and
 * responseCode and written once at the end.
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
import me.TechsCode.UltraPermissions.storage.objects.Group;
import me.TechsCode.base.item.XMaterial;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class createGroup implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();
        // Only the first Auth value is checked. A missing header gives 401 with the missingKey
        // sentence.
        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status","error");
        defaultResponse.put("msg","Unknown");
        String response = defaultResponse.toString();
        int responseCode = 500;
        if (Functions.isPluginValid("UltraPermissions")){
            if (Key != null){
                // The key is checked before the body is read, so a rejected key creates nothing.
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
                    // Each line is re-terminated with "\n", and the trim afterwards removes the
                    // last one before parsing.
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }

                    String body = sb.toString().trim();
                    JsonObject json = Functions.ParseJSONObject(body);
                    // name is the only required field. Without it no group is created, and the
                    // reply is 404 with an untranslated "Missing name" message.
                    if (json.has("name")){

                        String newName = json.get("name").getAsString();
                        UltraPermissionsAPI api = UltraPermissions.getAPI();

                        // The group is created here, outside the try and before any optional field
                        // is parsed. An exception from this call therefore does not produce the
                        // 400 reply below.
                        Group group = api.newGroup(newName).create();
                        try {
                            if (json.has("default")) {
                                // A string value is parsed by getAsBoolean, so only "true" in any
                                // letter case gives true.
                                boolean newDefault = json.get("default").getAsBoolean();
                                group.setDefault(newDefault);
                                Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.create.setDefault").replaceAll("%default%",String.valueOf(newDefault)));
                            }
                            if (json.has("icon")) {
                                String newIcon = json.get("icon").getAsString();
                                // The raw name is handed to XMaterial.fromNameString and its
                                // result to setIcon, while the debug line logs the raw name.
                                group.setIcon(XMaterial.fromNameString(newIcon));
                                Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.create.setIcon").replace("%icon%",newIcon));
                            }
                            if (json.has("prefix")) {
                                String newPrefix = json.get("prefix").getAsString();
                                group.setPrefix(newPrefix);
                                Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.create.setPrefix").replace("%prefix%",newPrefix));
                            }
                            if (json.has("suffix")) {
                                String newSuffix = json.get("suffix").getAsString();
                                group.setSuffix(newSuffix);
                                Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.create.setSuffix").replace("%suffix%",newSuffix));
                            }
                            if (json.has("server")) {
                                // Unlike the permission route, an empty server or world string is
                                // passed on unchanged instead of becoming null.
                                String newServer = json.get("server").getAsString();
                                group.setServer(newServer);
                                Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.create.setServer").replace("%server%",newServer));
                            }
                            if (json.has("world")) {
                                String newWorld = json.get("world").getAsString();
                                group.setWorld(newWorld);
                                Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.create.setWorld").replace("%world%",newWorld));
                            }
                            boolean priorityRejected = false;
                            if (json.has("priority")){
                                // The value is read as a string and parsed, so both 5 and "5"
                                // work. A non-integer such as "abc" throws NumberFormatException
                                // and ends in the 400 branch after the earlier fields have already
                                // been applied.
                                int newPriority = Integer.parseInt(json.get("priority").getAsString());
                                // Only values above zero reach setPriority. A value of 0 or -3
                                // skips the call and sets priorityRejected instead.
                                if (newPriority > 0) {
                                    group.setPriority(newPriority);
                                    Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.create.setPriority").replaceAll("%priority%",String.valueOf(newPriority)));
                                }else{
                                    priorityRejected = true;
                                }
                            }

                            //result
                            JSONObject obj = new JSONObject();
                            // priorityRejected is checked only after every other field has been set. Those
                            // fields stay on the group even when this error is returned.
                            if (priorityRejected) {
                                obj.put("status", "error");
                                obj.put("msg", translator.getSentence("api.uperms.groups.priorityToLow"));
                                response = obj.toString();
                                // A rejected priority returns 404 with the priorityToLow sentence,
                                // and the success debug line is not written.
                                responseCode = 404;
                            }else {
                                obj.put("status", "success");
                                obj.put("msg", translator.getSentence("api.uperms.groups.create.success").replace("%group%", group.getName()));
                                response = obj.toString();
                                responseCode = 200;

                                Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.create.success").replace("%group%", group.getName()));
                            }
                        }catch(Exception e){
                            //result
                            JSONObject obj = new JSONObject();
                            // Any Exception from the option setters lands here with 400. The group
                            // created above is not removed.
                            obj.put("status","error");
                            obj.put("msg",translator.getSentence("api.unknownError"));
                            response = obj.toString();
                            responseCode = 400;

                            Functions.SendDebug(e.getMessage());
                        }
                    }else{
                        //result
                        JSONObject obj = new JSONObject();
                        obj.put("status","error" );
                        obj.put("msg", "Missing name");
                        response = obj.toString();
                        responseCode = 404;

                        Functions.SendDebug("Missing name");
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
        // The declared length is the UTF-8 byte count, which is larger than the character count
        // when prefix or suffix text is non-ASCII.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        // Closing the response body stream completes the exchange.
        os.close();
    }
}
