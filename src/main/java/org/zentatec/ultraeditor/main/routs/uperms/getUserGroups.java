/*
 * Lists the groups currently active for one user, identified by a UUID in the "id" field of the
 * request body, with each group's remaining expiry added. After the plugin and Auth-key checks,
 * the body is read fully as UTF-8 and parsed into a Gson object by Functions.ParseJSONObject. The
 * UUID is then looked up through the UltraPermissions API. Each active group is serialized by
 * Functions.createGroupJson, given an expiry field, and joined into a JSON array. An unknown user
 * gives 404, and an exception while parsing the UUID or building the list gives 400 with a generic
 * message.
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
import me.TechsCode.UltraPermissions.storage.objects.User;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class getUserGroups implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {
        //Get data
        Translator translator = new Translator();

        // Only the first Auth value is used; with no Auth header the 401 branch below runs.
        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        // This error body with code 500 is what the caller receives when the request body has no
        // "id" field, since that case assigns nothing.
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
                    // The body is decoded as UTF-8 whatever charset the client declares.
                    InputStreamReader isr =  new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
                    BufferedReader br = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }

                    // Trimming removes the \n appended after the last line, plus any surrounding
                    // whitespace.
                    String body = sb.toString().trim();
                    JsonObject json = Functions.ParseJSONObject(body);

                    // Without an id, no branch below runs and the 500 fallback is sent.
                    if(json.has("id")){
                        try {
                            // UUID.fromString throws IllegalArgumentException on a malformed
                            // string, which the catch below answers with 400.
                            UUID uid = UUID.fromString(json.get("id").getAsString());

                            UltraPermissionsAPI api = UltraPermissions.getAPI();

                            // Presence is checked first, which makes the get() calls below
                            // succeed; they repeat the same UUID lookup rather than reusing a
                            // result.
                            if (api.getUsers().uuid(uid).isPresent()) {
                                ArrayList<String> data = new ArrayList<>();

                                for (Group g : api.getUsers().uuid(uid).get().getActiveGroups()) {

                                    JSONObject obj = Functions.createGroupJson(g);
                                    // getGroupExpiry takes the stored form of the group. The value
                                    // sent is that expiry minus now in milliseconds, so 5,000 ms
                                    // left gives 5000, and an expiry already past gives a negative
                                    // number.
                                    obj.put("expiry", api.getUsers().uuid(uid).get().getGroupExpiry(g.toStored()) - System.currentTimeMillis());

                                    data.add(obj.toString());
                                }

                                response = data.toString();
                                responseCode = 200;

                                Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.users.gotGroups.success"));
                            }else{
                                JSONObject obj = new JSONObject();
                                obj.put("status", "error");
                                obj.put("msg", translator.getSentence("api.uperms.users.notFound"));

                                response = obj.toString();
                                // A UUID that parses but matches no user answers 404.
                                responseCode = 404;

                                Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.users.notFound"));
                            }

                        }catch (Exception e){
                            // This catch covers everything from UUID parsing to serialization. Any
                            // failure there answers 400 with a generic message, and the exception
                            // text goes only to the debug log.
                            JSONObject obj = new JSONObject();
                            obj.put("status", "error");
                            obj.put("msg", translator.getSentence("api.unknownError"));

                            response = obj.toString();
                            responseCode = 400;

                            Functions.SendDebug(e.getMessage());
                        }
                    }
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
        // The byte length is declared up front, so it must match the UTF-8 array written below.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
