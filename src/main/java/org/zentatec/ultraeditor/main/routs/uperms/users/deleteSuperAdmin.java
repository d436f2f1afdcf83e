/*
 * Handles an HTTP request that clears the superadmin flag of one UltraPermissions user and replies
 * with a JSON status object. The user is picked by the UUID in the JSON body's "id" field. The
 * checks run in order: plugin availability, Auth header present, key valid, id present, user
 * found, and the first failure picks the message and status code. Each branch only sets response
 * and responseCode, which the shared tail then writes out.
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

public class deleteSuperAdmin implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {

        Translator translator = new Translator();
        // This is null when the request has no Auth header, which leads to a 401 with the
        // missing-key message. Otherwise only the first value is checked.
        List<String> Key = t.getRequestHeaders().get("Auth");

        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();

        // Code 500 is sent only if no branch below replaces it.
        int responseCode = 500;

        // A failed plugin check replies with HTTP 200 even though the body reports an error.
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

                    // trim removes the "\n" appended after the last line, plus any surrounding
                    // whitespace, before parsing.
                    String body = sb.toString().trim();

                    JsonObject json = Functions.ParseJSONObject(body);

                    if (json.has("id")) {

                        try {
                            // A string that is not a UUID makes fromString throw
                            // IllegalArgumentException, which is caught below and answered as a
                            // 400.
                            UUID uid = UUID.fromString(json.get("id").getAsString());
                            UltraPermissionsAPI api = UltraPermissions.getAPI();
                            if (api.getUsers().uuid(uid).isPresent()) {
                                User user = api.getUsers().uuid(uid).get();

                                // The flag is set to false unconditionally, so a user who was not
                                // a superadmin still gets the success reply.
                                user.setSuperadmin(false);

                                JSONObject obj = new JSONObject();
                                obj.put("status", "success");
                                // The player name is passed to replaceAll as a replacement string,
                                // where "$" and "\" have special meaning.
                                obj.put("msg", translator.getSentence("api.uperms.users.deleteSuperadmin.success")
                                        .replaceAll("%player%", user.getName()));
                                response = obj.toString();

                                responseCode = 200;

                                Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.users.deleteSuperadmin.success")
                                        .replaceAll("%player%", user.getName()));
                            } else {
                                JSONObject obj = new JSONObject();
                                obj.put("status", "error");
                                obj.put("msg", translator.getSentence("api.uperms.users.notFound"));
                                response = obj.toString();
                                responseCode = 404;

                                Functions.SendDebug(translator.getSentence("api.uperms.users.notFound"));
                            }
                        } catch (Exception e) {
                            // Any exception from UUID parsing, the API lookup or the update
                            // becomes a 400, and the exception message goes to the debug output.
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
                        // An absent id is answered with 404, not 400.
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
            responseCode = 200;

            Functions.SendDebug(translator.getSentence("api.uperms.toOldVersion"));
        }

        response = response.trim();


        // SET ENCODING
        String encoding = "UTF-8";
        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // The announced length is the UTF-8 byte count, so non-ASCII characters in translated
        // messages are counted correctly.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
