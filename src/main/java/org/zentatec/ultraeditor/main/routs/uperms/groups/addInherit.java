/*
 * Handles an HTTP request that makes one permission group inherit from another. The handler checks
 * three things in order: that Functions.isPluginValid accepts the permission plugin, that an Auth
 * header is present, and that Functions.CheckAuth accepts its first value. Only then is the body
 * read as JSON. The group named by oldName and the group named by inherit must both exist before
 * addInheritance is called on the first with the second. Each branch sets only response and
 * responseCode, and the block at the end writes that pair once as a JSON reply of the form
 * {status, msg}.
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

import org.bukkit.Bukkit;
import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

/**
 * Holds no fields; each call to handle builds its own Translator, reply text and status code.
 */
public class addInherit implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();
        // The lookup returns null when no Auth header was sent, which leads to the missingKey
        // branch. When several values are sent, only the first is passed to CheckAuth.
        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status","error");
        defaultResponse.put("msg","Unknown");
        String response = defaultResponse.toString();
        int responseCode = 500;
        if (Functions.isPluginValid("UltraPermissions")){
            if (Key != null){
                // The key is checked before the body is read, so a rejected key leaves the request
                // body unread and answers 401.
                if(!new Functions().CheckAuth(Key.get(0))) {
                    JSONObject obj = new JSONObject();
                    obj.put("status","error");
                    obj.put("msg",translator.getSentence("api.invalidKey"));
                    response = obj.toString();
                    responseCode = 401;
                    Functions.SendDebug(translator.getSentence("api.invalidKey"));
                }else {
                    // The body is decoded as UTF-8, whatever the platform default charset.
                    InputStreamReader isr =  new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
                    BufferedReader br = new BufferedReader(isr);

                    StringBuilder sb = new StringBuilder();
                    String line;
                    // readLine strips each line terminator and the loop re-adds "\n", so a CRLF
                    // body reaches the parser with plain newlines. The trim afterwards drops the
                    // final one along with any surrounding whitespace.
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }

                    String body = sb.toString().trim();
                    JsonObject json = Functions.ParseJSONObject(body);
                    // oldName selects the group that receives the new parent. When it is absent,
                    // the reply is 404 with the missingOldName sentence and the inherit field is
                    // never looked at.
                    if (json.has("oldName")){

                        String oldName = json.get("oldName").getAsString();
                        UltraPermissionsAPI api = UltraPermissions.getAPI();
                        // Groups are found by name. The lookup is repeated on the next line to
                        // take the value once its presence is known.
                        if (api.getGroups().name(oldName).isPresent()){
                            Group group = api.getGroups().name(oldName).get();
                            try {
                                // A missing inherit field and an unknown inherit group both answer
                                // 404, each with its own sentence, and neither reaches
                                // addInheritance.
                                if (json.has("inherit")){
                                    String newInheritance = json.get("inherit").getAsString();
                                    if (api.getGroups().name(newInheritance).isPresent()) {

                                        Group inheritGroup = api.getGroups().name(newInheritance).get();
                                        Bukkit.getLogger().info("[Uperms] " +  inheritGroup.getName() + " added to " + group.getName());
                                        //inherit
                                        group.addInheritance(inheritGroup);

                                        //result
                                        JSONObject obj = new JSONObject();
                                        obj.put("status","success");
                                        // The %inheritName% and %group% placeholders are filled by
                                        // plain text replacement. Adding group vip to group admin
                                        // puts vip in place of %inheritName% and admin in place of
                                        // %group%.
                                        obj.put("msg",translator.getSentence("api.uperms.groups.addInherit.success").replace("%inheritName%",inheritGroup.getName()).replace("%group%",group.getName()));
                                        response = obj.toString();
                                        responseCode = 200;

                                        Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.addInherit.success").replace("%inheritName%",inheritGroup.getName()).replace("%group%",group.getName()));
                                    }else{
                                        //result
                                        JSONObject obj = new JSONObject();
                                        obj.put("status","error");
                                        obj.put("msg",translator.getSentence("api.uperms.groups.inheritGroupNotFound"));
                                        response = obj.toString();
                                        responseCode = 404;

                                        Functions.SendDebug(translator.getSentence("api.uperms.groups.inheritGroupNotFound"));
                                    }
                                }else{
                                    //result
                                    JSONObject obj = new JSONObject();
                                    obj.put("status","error");
                                    obj.put("msg",translator.getSentence("api.uperms.groups.missingInherit"));
                                    response = obj.toString();
                                    responseCode = 404;

                                    Functions.SendDebug(translator.getSentence("api.uperms.groups.missingInherit"));
                                }


                            }catch(Error e){
                                //result
                                JSONObject obj = new JSONObject();
                                obj.put("status","error");
                                obj.put("msg",translator.getSentence("api.unknownError"));
                                response = obj.toString();
                                // Only a thrown Error lands here. It is answered with 400 and the
                                // unknownError sentence, and its message goes to the server log
                                // rather than to SendDebug.
                                responseCode = 400;

                                Bukkit.getLogger().info(e.getMessage());
                            }
                        }else{
                            //result
                            JSONObject obj = new JSONObject();
                            obj.put("status","error");
                            obj.put("msg",translator.getSentence("api.uperms.groupNotFound"));
                            response = obj.toString();
                            responseCode = 404;

                            Functions.SendDebug(translator.getSentence("api.uperms.groupNotFound"));
                        }
                    }else{
                        //result
                        JSONObject obj = new JSONObject();
                        obj.put("status","error");
                        obj.put("msg",translator.getSentence("api.uperms.groups.missingOldName"));
                        response = obj.toString();
                        responseCode = 404;

                        Functions.SendDebug(translator.getSentence("api.uperms.groups.missingOldName"));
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
            // A rejected plugin check is answered with HTTP 200 but an error body, so clients must
            // read the status field rather than the HTTP code.
            responseCode = 200;

            Functions.SendDebug(translator.getSentence("api.uperms.toOldVersion"));
        }

        response = response.trim();

        String encoding = "UTF-8";

        // The charset named here matches the encoding used to turn the reply into bytes below.
        t.getResponseHeaders().set("Content-Type", "application/json; charset="+encoding);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // Headers must be sent before the body is written. The declared length is the UTF-8 byte
        // count, not response.length(): a msg containing ü counts two bytes for that one
        // character.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        // Closing the response body stream completes the exchange.
        os.close();
    }
}
