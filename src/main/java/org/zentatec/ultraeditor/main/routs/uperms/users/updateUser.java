/*
 * Handles an HTTP request that sets the prefix, suffix and superadmin flag of one UltraPermissions
 * user and replies with a JSON status object. The user is chosen by the UUID in the JSON body's
 * "id" field. After the plugin, Auth header, key and id checks, each of the three optional fields
 * is applied on its own, in the order prefix, suffix, superadmin, so a request may carry any
 * subset of them. Fields already applied stay applied if a later step throws, and the reply is
 * then a 400. Branches only set response and responseCode, which are sent once at the end.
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

public class updateUser implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {

        Translator translator = new Translator();
        // Only the first Auth value is checked. An absent header gives 401 with the missing-key
        // message.
        List<String> Key = t.getRequestHeaders().get("Auth");

        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();

        // Code 500 survives only if no branch below assigns a code.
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

                    // Lines are rejoined with "\n" and trimmed before parsing, so a trailing
                    // newline does not reach the parser.
                    String body = sb.toString().trim();

                    JsonObject json = Functions.ParseJSONObject(body);

                    if (json.has("id")) {

                        try {
                            // An id that is not a UUID makes fromString throw, and the request
                            // ends in the catch below with a 400.
                            UUID uid = UUID.fromString(json.get("id").getAsString());
                            UltraPermissionsAPI api = UltraPermissions.getAPI();
                            if (api.getUsers().uuid(uid).isPresent()) {
                                User user = api.getUsers().uuid(uid).get();

                                // An absent field leaves the user's value untouched. A present
                                // field always overwrites it.
                                if (json.has("prefix")) {

                                    // getAsString throws on a JSON null or an object, which lands
                                    // in the outer catch as a 400. A number such as 5 becomes the
                                    // string "5".
                                    String newPrefix = json.get("prefix").getAsString();

                                    // An empty string is how the prefix is cleared: it becomes
                                    // null before setPrefix, and the debug line shows "null".
                                    if (newPrefix.equals("")) {
                                        newPrefix = null;
                                        Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.users.update.setPrefix")
                                                .replaceAll("%player%", user.getName())
                                                .replaceAll("%prefix%", "null"));
                                    } else {
                                        // The prefix goes through replace, not replaceAll, so it
                                        // is inserted literally even if it contains "$" or "\".
                                        Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.users.update.setPrefix")
                                                .replaceAll("%player%", user.getName())
                                                .replace("%prefix%", newPrefix));
                                    }

                                    // The debug line is written before the update, so it is logged
                                    // even if setPrefix throws.
                                    user.setPrefix(newPrefix);
                                }

                                if (json.has("suffix")) {

                                    String newSuffix = json.get("suffix").getAsString();

                                    // The same rule as for the prefix applies: "" clears the
                                    // suffix by passing null.
                                    if (newSuffix.equals("")) {
                                        newSuffix = null;
                                        Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.users.update.setSuffix")
                                                .replaceAll("%player%", user.getName())
                                                .replaceAll("%suffix%", "null"));
                                    } else {
                                        Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.users.update.setSuffix")
                                                .replaceAll("%player%", user.getName())
                                                .replace("%suffix%", newSuffix));
                                    }

                                    user.setSuffix(newSuffix);
                                }

                                if (json.has("superadmin")) {

                                    // Gson returns a JSON boolean as it is. For a string value,
                                    // only "true" in any letter case gives true, and every other
                                    // string, such as "yes", gives false.
                                    Boolean newSuperAdmin = json.get("superadmin").getAsBoolean();

                                    if (newSuperAdmin.equals("")) {
                                        newSuperAdmin = null;
                                        Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.users.update.setSuperadmin")
                                                .replaceAll("%player%", user.getName())
                                                .replaceAll("%superadmin%", "null"));
                                    } else {
                                        Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.users.update.setSuperadmin")
                                                .replaceAll("%player%", user.getName())
                                                .replaceAll("%superadmin%", String.valueOf(newSuperAdmin)));
                                    }

                                    // Unlike the superadmin delete route, this can set the flag to
                                    // true as well as clear it.
                                    user.setSuperadmin(newSuperAdmin);
                                }

                                // Success is reported once all present fields are applied. A body
                                // holding only an id changes nothing yet still gets 200.
                                JSONObject obj = new JSONObject();
                                obj.put("status", "success");
                                obj.put("msg", translator.getSentence("api.uperms.users.update.success")
                                        .replaceAll("%player%", user.getName()));
                                response = obj.toString();

                                responseCode = 200;

                                Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.users.update.success")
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
                            // Any exception after the id check, such as a bad UUID, a wrong field
                            // type or a failing setter, gives 400 with the generic message.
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
                        // A body without "id" gets 404 with the missing-id message.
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
            // The too-old-version error is sent with HTTP 200, so callers have to read the JSON
            // status field.
            responseCode = 200;

            Functions.SendDebug(translator.getSentence("api.uperms.toOldVersion"));
        }

        response = response.trim();


        // SET ENCODING
        String encoding = "UTF-8";
        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // The announced length is the UTF-8 byte count, so multi-byte characters in a prefix or
        // player name are counted correctly.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
