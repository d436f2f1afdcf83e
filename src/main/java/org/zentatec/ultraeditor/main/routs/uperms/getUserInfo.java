/*
 * Returns one user's profile (UUID, name, prefix, suffix and super-admin flag), looked up by a
 * "name" or a "uuid" field in a JSON request body. After the plugin and Auth-key checks shared
 * with the other routes, the body is read as UTF-8 and parsed by Functions.ParseJSONObject. The
 * name lookup and the UUID lookup then run as two independent if blocks that build the same object
 * shape. The UUID block runs second, so when a body carries both fields its response and code
 * replace the name block's. A body with neither field leaves the 500 fallback in place.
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
import java.util.UUID;

import me.TechsCode.UltraPermissions.UltraPermissions;
import me.TechsCode.UltraPermissions.UltraPermissionsAPI;
import me.TechsCode.UltraPermissions.storage.objects.User;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class getUserInfo implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {
        //Get data
        Translator translator = new Translator();



        // Only the first Auth value is checked; a missing header leads to the 401 branch.
        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        // Sent unchanged, with 500, when the body has neither a name nor a uuid field.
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
                    //Yes Auth API KEY YIPPY
                    UltraPermissionsAPI api = UltraPermissions.getAPI();

                    // The request body is decoded as UTF-8 regardless of any declared charset.
                    InputStreamReader isr =  new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
                    BufferedReader br = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }

                    // Trimming removes the trailing \n added after the last line.
                    String body = sb.toString().trim();
                    JsonObject json = Functions.ParseJSONObject(body);


                    // This is not an else-if, so the uuid check below still runs. With both fields
                    // the uuid result wins: a known name with an unknown uuid ends as 404.
                    if(json.has("name")) {
                        String userName = json.get("name").getAsString();

                        if (api.getUsers().name(userName).isPresent()) {
                            // The lookup is repeated after the presence check, with the same name,
                            // to obtain the user.
                            User u = api.getUsers().name(userName).get();

                            JSONObject obj = new JSONObject();
                            obj.put("uuid", u.getUuid().toString());
                            obj.put("name", u.getName());

                            if (u.getPrefix().isPresent()) {
                                String prefix = u.getPrefix().get();
                                // Every section sign is replaced by an ampersand before sending,
                                // so "§aAdmin" becomes "&aAdmin".
                                prefix = prefix.replace("§", "&");
                                obj.put("prefix", prefix);
                            } else {
                                // A missing prefix is sent as an empty string, so the key is
                                // present in every success object.
                                obj.put("prefix", "");
                            }

                            if (u.getSuffix().isPresent()) {
                                String suffix = u.getSuffix().get();
                                suffix = suffix.replace("§", "&");
                                obj.put("suffix", suffix);
                            } else {
                                // The suffix follows the same rule: empty string when absent.
                                obj.put("suffix", "");
                            }

                            // The flag is sent as a JSON boolean, not a string.
                            obj.put("superAdmin", u.isSuperadmin());


                            response = obj.toString();
                            responseCode = 200;

                            Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.users.gotInfo.success"));
                        } else {
                            JSONObject obj = new JSONObject();
                            obj.put("status", "error");
                            obj.put("msg", translator.getSentence("api.uperms.users.notFound"));
                            response = obj.toString();
                            // An unknown name answers 404; the uuid block below can still
                            // overwrite this result.
                            responseCode = 404;
                            Functions.SendDebug(translator.getSentence("api.uperms.users.notFound"));
                        }
                    }

                    // This block runs even when the name block already set a result, and
                    // overwrites it.
                    if(json.has("uuid")) {
                        try {
                            // A malformed UUID string throws here, and the catch below answers it
                            // with 400.
                            UUID uid = UUID.fromString(json.get("uuid").getAsString());

                            if (api.getUsers().uuid(uid).isPresent()) {
                                User u = api.getUsers().uuid(uid).get();

                                JSONObject obj = new JSONObject();
                                // The object shape matches the name branch, so both lookups give
                                // identical fields.
                                obj.put("uuid", u.getUuid().toString());
                                obj.put("name", u.getName());

                                if (u.getPrefix().isPresent()) {
                                    String prefix = u.getPrefix().get();
                                    // The same section-sign-to-ampersand replacement as in the
                                    // name branch.
                                    prefix = prefix.replace("§", "&");
                                    obj.put("prefix", prefix);
                                } else {
                                    obj.put("prefix", "");
                                }

                                if (u.getSuffix().isPresent()) {
                                    String suffix = u.getSuffix().get();
                                    suffix = suffix.replace("§", "&");
                                    obj.put("suffix", suffix);
                                } else {
                                    obj.put("suffix", "");
                                }

                                obj.put("superAdmin", u.isSuperadmin());



                                response = obj.toString();
                                responseCode = 200;

                                Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.users.gotInfo.success"));
                            } else {
                                JSONObject obj = new JSONObject();
                                obj.put("status", "error");
                                obj.put("msg", translator.getSentence("api.uperms.users.notFound"));
                                response = obj.toString();
                                // A well-formed UUID with no matching user answers 404.
                                responseCode = 404;
                                Functions.SendDebug(translator.getSentence("api.uperms.users.notFound"));
                            }
                        } catch (Exception e) {
                            // Covers UUID parsing and the lookup; the exception's message reaches
                            // only the debug log, while the caller gets a generic message.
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
            // This route answers 401 when the plugin check fails, where getGroups, getPermissions,
            // getSettings and getUserGroups answer 200.
            responseCode = 401;

            Functions.SendDebug(translator.getSentence("api.uperms.toOldVersion"));
        }





        //Send data

        response = response.trim();
        String encoding = "UTF-8";
        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // The declared length is the UTF-8 byte count, which can exceed the character count.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
