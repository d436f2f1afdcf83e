/*
 * Handles an HTTP request that deletes one UltraPermissions user and replies with a JSON status
 * object. The user is chosen by the UUID in the JSON body's "id" field. Guards run in order:
 * plugin availability, Auth header, key validity, id field, then user lookup, and the first one
 * that fails sets the error message and code. Removal has its own try nested inside the outer one
 * that covers parsing and lookup, so a failure at either point maps to 400 with the generic error.
 * The shared tail sends whatever response and responseCode the branch taken assigned.
 */
package org.zentatec.ultraeditor.main.routs.uperms.users;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import me.TechsCode.UltraPermissions.UltraPermissions;
import me.TechsCode.UltraPermissions.UltraPermissionsAPI;
import me.TechsCode.UltraPermissions.storage.objects.User;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class deleteUser implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {

        Translator translator = new Translator();
        // Only the first Auth value is checked. A missing header gives 401 with the missing-key
        // message, and an invalid key gives 401 with the invalid-key message.
        List<String> Key = t.getRequestHeaders().get("Auth");

        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();

        // Code 500 is sent only when no branch below sets its own code.
        int responseCode = 500;

        if(Functions.isPluginValid("UltraPermissions")) {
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

                    //read the body into a StringBuilder
                    String line;
                    StringBuilder sb = new StringBuilder();
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }

                    // Lines are rejoined with "\n" and then trimmed. A body ending in a newline
                    // therefore parses the same as one without it.
                    String body = sb.toString().trim();

                    JsonObject json = Functions.ParseJSONObject(body);

                    if (json.has("id")) {

                        try {
                            UUID uid = UUID.fromString(json.get("id").getAsString());

                            UltraPermissionsAPI api = UltraPermissions.getAPI();

                            // The store is queried again on the next line to fetch the user found
                            // here. An unknown UUID gives 404 with the not-found message.
                            if (api.getUsers().uuid(uid).isPresent()) {

                                User user = api.getUsers().uuid(uid).get();

                                try {
                                    // The name for the success message is read from the user
                                    // object after remove() returns.
                                    user.remove();

                                    JSONObject obj = new JSONObject();
                                    obj.put("status", "success");
                                    obj.put("msg", translator.getSentence("api.uperms.users.deleteUser.success")
                                            .replaceAll("%player%", user.getName()));
                                    response = obj.toString();

                                    responseCode = 200;

                                    Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.users.deleteUser.success")
                                            .replaceAll("%player%", user.getName()));

                                } catch (Exception e) {
                                    // A failure in remove() or while building the reply answers
                                    // 400, and only the exception message is logged.
                                    JSONObject obj = new JSONObject();
                                    obj.put("status", "error");
                                    obj.put("msg", translator.getSentence("api.unknownError"));
                                    response = obj.toString();
                                    responseCode = 400;
                                    Functions.SendDebug(e.getMessage());
                                }
                            } else {
                                JSONObject obj = new JSONObject();
                                obj.put("status", "error");
                                obj.put("msg", translator.getSentence("api.uperms.users.notFound"));
                                response = obj.toString();
                                responseCode = 404;
                                Functions.SendDebug(translator.getSentence("api.uperms.users.notFound"));
                            }
                        } catch (Exception e) {
                            JSONObject obj = new JSONObject();
                            obj.put("status", "error");
                            obj.put("msg", translator.getSentence("api.unknownError"));
                            response = obj.toString();
                            responseCode = 400;
                            Functions.SendDebug(e.getMessage());
                        }
                    } else {
                        JSONObject obj = new JSONObject();
                        obj.put("status", "error");
                        obj.put("msg", translator.getSentence("api.uperms.missingId"));
                        response = obj.toString();
                        // A body without an "id" field answers 404 with the missing-id message.
                        responseCode = 404;
                        Functions.SendDebug(translator.getSentence("api.uperms.missingId"));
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
            // Status 200 is used even for this error, so callers have to check the JSON status
            // field.
            responseCode = 200;

            Functions.SendDebug(translator.getSentence("api.uperms.toOldVersion"));
        }

        response = response.trim();


        // SET ENCODING
        String encoding = "UTF-8";
        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // The announced length is the UTF-8 byte count of the trimmed response, which matches what
        // is written.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
