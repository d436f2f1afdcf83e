/*
 * Handles an HTTP request that changes several properties of one UltraPermissions group at once
 * and answers with a JSON object holding status and msg. After the plugin, Auth header and oldName
 * lookups pass, each optional body field that is present (name, default, icon, prefix, suffix,
 * server, world, priority) is applied to the group in that fixed order. Each field is applied as
 * soon as it is read, so a later failure does not undo earlier changes. The outcome only assigns
 * response and responseCode, which one write at the end of handle sends.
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
import me.TechsCode.UltraPermissions.storage.collection.GroupList;
import me.TechsCode.UltraPermissions.storage.objects.Group;
import me.TechsCode.base.item.XMaterial;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class updateGroup implements HttpHandler {
    GroupList groupslist;
    @Override
    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();

        // A missing Auth header gives null and selects the missingKey branch. Only the first
        // header value is passed to CheckAuth.
        List<String> Key = t.getRequestHeaders().get("Auth");

        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");

        // The 500 Unknown default is overwritten by every branch below.
        String response = defaultResponse.toString();
        int responseCode = 500;

            if (Functions.isPluginValid("UltraPermissions")) {
                if (Key != null) {
                    if (!new Functions().CheckAuth(Key.get(0))) {
                        JSONObject obj = new JSONObject();
                        obj.put("status", "error");
                        obj.put("msg", translator.getSentence("api.invalidKey"));
                        response = obj.toString();
                        responseCode = 401;

                        Functions.SendDebug(translator.getSentence("api.invalidKey"));
                    } else {
                        // The body is read as UTF-8 and rejoined with \n, and trim removes the
                        // trailing added newline before parsing.
                        InputStreamReader isr =  new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
                        BufferedReader br = new BufferedReader(isr);
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
                        String body = sb.toString().trim();

                        JsonObject json = Functions.ParseJSONObject(body);
                        if(json.has("oldName")) {
                            String groupName = json.get("oldName").getAsString();

                            UltraPermissionsAPI api = UltraPermissions.getAPI();

                            // The presence test guarantees that the second lookup's get() finds a
                            // group.
                            if(api.getGroups().name(groupName).isPresent()) {
                                Group group = api.getGroups().name(groupName).get();

                                // Everything inside this try catches Exception. A failed
                                // getAsString, getAsBoolean or Integer.parseInt on any field ends
                                // the update with 400 unknownError, but the fields already set
                                // stay changed.
                                try {

                                    // The name is applied first, so later debug lines that read
                                    // group.getName() run after setName. For example, a body with
                                    // name gold and prefix &6 logs the prefix change against
                                    // whatever name the group reports after the rename.
                                    if (json.has("name")) {
                                        String newName = json.get("name").getAsString();

                                        Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.update.setName")
                                                .replace("%name%", newName).replace("%group%", group.getName()));

                                        group.setName(newName);
                                        System.out.println("set name: " + newName);
                                    }


                                    if (json.has("default")) {
                                        // getAsBoolean reads the default field, so a value that
                                        // cannot be read as a boolean goes to the catch below.
                                        boolean newDefault = json.get("default").getAsBoolean();

                                        Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.update.setDefault")
                                                .replace("%default%", String.valueOf(newDefault)).replace("%group%", group.getName()));

                                        group.setDefault(newDefault);
                                    }

                                    if (json.has("icon")) {
                                        String newIcon = json.get("icon").getAsString();

                                        Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.update.setIcon")
                                                .replace("%icon%", newIcon).replace("%group%", group.getName()));

                                        // The icon text is passed to XMaterial.fromNameString and
                                        // the result is given to setIcon.
                                        group.setIcon(XMaterial.fromNameString(newIcon));
                                    }

                                    if (json.has("prefix")) {
                                        String newPrefix = json.get("prefix").getAsString();

                                        // The debug message shows the value as sent, before an
                                        // empty string is mapped to null.
                                        Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.update.setPrefix")
                                                .replace("%prefix%", newPrefix).replace("%group%", group.getName()));

                                        // An empty prefix is stored as null, so sending "" is the
                                        // way to pass null to setPrefix. Suffix, server and world
                                        // below follow the same rule.
                                        if(newPrefix.equals(""))
                                            newPrefix = null;

                                        group.setPrefix(newPrefix);
                                    }

                                    if (json.has("suffix")) {
                                        String newSuffix = json.get("suffix").getAsString();

                                        Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.update.setSuffix")
                                                .replace("%suffix%", newSuffix).replace("%group%", group.getName()));

                                        if(newSuffix.equals(""))
                                            newSuffix = null;

                                        group.setSuffix(newSuffix);
                                    }

                                    if (json.has("server")) {
                                        String newServer = json.get("server").getAsString();

                                        Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.update.setServer")
                                                .replace("%server%", newServer).replace("%group%", group.getName()));

                                        if(newServer.equals(""))
                                            newServer = null;

                                        // An empty server string reaches setServer as null.
                                        group.setServer(newServer);
                                    }
                                    if (json.has("world")) {
                                        String newWorld = json.get("world").getAsString();

                                        Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.update.setWorld")
                                                .replace("%world%", newWorld).replace("%group%", group.getName()));

                                        if(newWorld.equals(""))
                                            newWorld = null;

                                        group.setWorld(newWorld);
                                    }
                                    // Tracks a priority of zero or below so that the reply can
                                    // report it after all other fields have been applied.
                                    boolean priorityRejected = false;
                                    if (json.has("priority")){
                                        // The priority is read as a string and then parsed, so both
                                        // 5 and "5" parse to 5. Any other text is answered by the
                                        // catch below.
                                        int newPriority = Integer.parseInt(json.get("priority").getAsString());
                                        // Only values of 1 and above are applied. For example, "3"
                                        // sets priority 3, while "0" or "-2" leave the priority
                                        // unchanged and set priorityRejected.
                                        if(newPriority > 0) {
                                            Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.update.setPriority")
                                                    .replace("%priority%", String.valueOf(newPriority)).replace("%group%", group.getName()));

                                            group.setPriority(newPriority);
                                        }else
                                            priorityRejected = true;
                                    }

                                    JSONObject obj = new JSONObject();
                                    // A rejected priority answers 404 with priorityToLow, even
                                    // though name, prefix and the other fields in the same body
                                    // were already applied.
                                    if (priorityRejected) {
                                        obj.put("status", "error");
                                        obj.put("msg", translator.getSentence("api.uperms.groups.priorityToLow"));
                                        response = obj.toString();
                                        responseCode = 404;
                                    } else {
                                        obj.put("status", "success");
                                        // The success reply has an empty msg, and the translated
                                        // success sentence goes only to the debug log.
                                        obj.put("msg", "");
                                        response = obj.toString();
                                        responseCode = 200;

                                        Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.update.success").replace("%group%", group.getName()));
                                    }
                                }
                                catch (Exception e)
                                {
                                    // The reply is 400 with the generic unknownError text, and the
                                    // exception's message is logged.
                                    JSONObject obj = new JSONObject();
                                    obj.put("status", "error");
                                    obj.put("msg", translator.getSentence("api.unknownError"));
                                    response = obj.toString();
                                    responseCode = 400;

                                    Functions.SendDebug(e.getMessage());
                                }
                            } else {
                                // An oldName that matches no group gets 404 with doesNotExist.
                                JSONObject obj = new JSONObject();
                                obj.put("status", "error");
                                obj.put("msg", translator.getSentence("api.uperms.groups.doesNotExist"));
                                response = obj.toString();
                                responseCode = 404;

                                Functions.SendDebug(translator.getSentence("api.uperms.groups.doesNotExist"));
                            }
                        }  else {
                            // A body without oldName gets 404 with missingOldName.
                            JSONObject obj = new JSONObject();
                            obj.put("status", "error");
                            obj.put("msg", translator.getSentence("api.uperms.groups.missingOldName"));
                            response = obj.toString();
                            responseCode = 404;

                            Functions.SendDebug(translator.getSentence("api.uperms.groups.missingOldName"));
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
            } else {
                // When the plugin check fails, the JSON carries error but the HTTP code is 200.
                JSONObject obj = new JSONObject();
                obj.put("status", "error");
                obj.put("msg", translator.getSentence("api.uperms.toOldVersion"));
                response = obj.toString();
                responseCode = 200;

                Functions.SendDebug(translator.getSentence("api.uperms.toOldVersion"));
            }

        response = response.trim();

        final String encoding = "UTF-8";

        // Content-Type must be set before sendResponseHeaders, which sends the headers.
        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // The length passed is the UTF-8 byte count of the array written next, so non-ASCII text
        // in msg is counted correctly.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        // Closing the body stream finishes the exchange.
        os.close();
    }
}
