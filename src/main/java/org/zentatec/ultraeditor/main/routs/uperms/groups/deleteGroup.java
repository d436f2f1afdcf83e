/*
 * Handles an HTTP request that removes the permission group named in the JSON body's oldName
 * field. After the same plugin and Auth checks as the other group routes, the group is looked up
 * by name and, if found, removed with group.remove(). A missing field or an unknown group gives
 * 404. The outcome is stored in response and responseCode and written once at the end as a JSON
 * reply.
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

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class deleteGroup implements HttpHandler {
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
                    // Lines are rejoined with "\n" and trimmed before parsing, so surrounding
                    // whitespace in the body does not matter.
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }

                    String body = sb.toString().trim();
                    JsonObject json = Functions.ParseJSONObject(body);

                    // oldName is the only field read from the body, and any other fields are
                    // ignored.
                    if (json.has("oldName")){
                        String oldName = json.get("oldName").getAsString();

                        UltraPermissionsAPI api = UltraPermissions.getAPI();
                        // The group is looked up twice: once to test for presence and once to take
                        // it.
                        if (api.getGroups().name(oldName).isPresent()) {
                            Group group = api.getGroups().name(oldName).get();
                            try {
                                // The success debug line is sent before remove() runs, so it
                                // appears even if removal then throws.
                                Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.delete.success").replace("%group%",group.getName()));

                                group.remove();

                                //result
                                JSONObject obj = new JSONObject();
                                obj.put("status","success");
                                // The name is read from the Group object still held after
                                // remove(), which lets the reply name the deleted group.
                                obj.put("msg",translator.getSentence("api.uperms.groups.delete.success").replace("%group%",group.getName()));
                                response = obj.toString();
                                responseCode = 200;
                            }catch(Error e){
                                //result
                                JSONObject obj = new JSONObject();
                                // Only an Error thrown inside the try reaches this 400 reply. Its
                                // message goes to the debug output.
                                obj.put("status","error");
                                obj.put("msg",translator.getSentence("api.unknownError"));
                                response = obj.toString();
                                responseCode = 400;

                                Functions.SendDebug(e.getMessage());
                            }
                        } else {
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
            // A rejected plugin check is answered with HTTP 200 and an error body.
            responseCode = 200;

            Functions.SendDebug(translator.getSentence("api.uperms.toOldVersion"));
        }

        response = response.trim();

        String encoding = "UTF-8";

        t.getResponseHeaders().set("Content-Type", "application/json; charset="+encoding);
        // The declared length must be the UTF-8 byte count; a group name with non-ASCII characters
        // makes it larger than response.length().
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        // Closing the response body stream completes the exchange.
        os.close();
    }
}
