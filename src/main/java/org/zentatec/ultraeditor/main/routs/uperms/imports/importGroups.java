/*
 * Handles an HTTP request that imports permission groups from a JSON array into UltraPermissions.
 * The handler first checks that the plugin is usable, then that the Auth header holds a key
 * accepted by Functions.CheckAuth, and only then reads and parses the body. Each array entry whose
 * group name is not yet known is created with its icon, optional attributes and permissions. Its
 * inheritance links are queued and applied in a second pass once every entry has been processed.
 * Every branch only sets the response text and status code, and one block at the end writes them
 * back as JSON.
 */
package org.zentatec.ultraeditor.main.routs.uperms.imports;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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

import me.TechsCode.UltraPermissions.UltraPermissions;
import me.TechsCode.UltraPermissions.UltraPermissionsAPI;
import me.TechsCode.UltraPermissions.storage.PermissionCreator;
import me.TechsCode.UltraPermissions.storage.objects.Group;
import me.TechsCode.base.item.XMaterial;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class importGroups implements HttpHandler {

    /**
     * Every outcome ends in response and responseCode, so a branch must set both rather than write
     * to the exchange itself; the exchange is answered once, at the end of this method.
     */
    public void handle(HttpExchange t) throws IOException {
        // translation config
        Translator translator = new Translator();

        // Headers.get returns null when no Auth header was sent, which is the case tested below;
        // when several Auth values are sent, only the first is checked.
        List<String> Key = t.getRequestHeaders().get("Auth");

        // response has failed by default
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        // Each branch below replaces this text and code, so 500 with Unknown is only a starting
        // value.
        int responseCode = 500;

        // check if ultraPermissions is installed
        if (Functions.isPluginValid("UltraPermissions")) {
            // check if auth key is valid
            if (Key != null) {
                if (!new Functions().CheckAuth(Key.get(0))) {
                    // invalid auth key
                    JSONObject obj = new JSONObject();
                    obj.put("status", "error");
                    obj.put("msg", translator.getSentence("api.invalidKey"));

                    response = obj.toString();
                    responseCode = 401;
                    Functions.SendDebug(translator.getSentence("api.invalidKey"));
                } else {
                    // The body is decoded as UTF-8 and rebuilt line by line, so any line ending
                    // becomes a single newline, and the trailing one is trimmed before parsing.
                    InputStreamReader isr = new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
                    BufferedReader br = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    String body = sb.toString().trim();

                    // Parsing and getAPI run before the try block, so only exceptions thrown by
                    // the import loop itself are mapped to status 400.
                    JsonArray json = Functions.ParseJSONArray(body);

                    UltraPermissionsAPI api = UltraPermissions.getAPI();

                    try {
                        // Holds one serialized object per pending inheritance, with origGroup and
                        // inheritGroup names; it is filled during the first pass and read after
                        // it.
                        ArrayList<String> allInherits = new ArrayList<>();

                        // check if json has groups it can work with
                        if (json.size() > 0) {

                            for (JsonElement group : json) {
                                JsonObject groupJson = group.getAsJsonObject();

                                // Gson's JsonObject.get returns null for an absent key, so an
                                // entry missing name, icon, permissions or inherits throws here.
                                // The request then ends in the catch block with 400, while groups
                                // created from earlier entries stay in place.
                                String name = groupJson.get("name").getAsString();
                                String icon = groupJson.get("icon").getAsString();
                                JsonArray permissions = groupJson.get("permissions").getAsJsonArray();
                                JsonArray inherits = groupJson.get("inherits").getAsJsonArray();

                                // if group doesn't exist already, create it and add its variables
                                if (!api.getGroups().name(name).isPresent()) {
                                    // Reached only for a name the API does not know yet; an
                                    // existing group of that name is left as it is, permissions
                                    // and inheritance included, and only a skipped message is
                                    // logged.
                                    Group newGroup = api.newGroup(name).create();

                                    // The icon string is mapped through XMaterial.fromNameString;
                                    // each attribute below is applied only when its key is
                                    // present, so an absent key keeps whatever create() produced.
                                    newGroup.setIcon(XMaterial.fromNameString(icon));

                                    if (groupJson.has("prefix")) {
                                        String prefix = groupJson.get("prefix").getAsString();
                                        newGroup.setPrefix(prefix);
                                    }

                                    if (groupJson.has("suffix")) {
                                        String suffix = groupJson.get("suffix").getAsString();
                                        newGroup.setSuffix(suffix);
                                    }

                                    if (groupJson.has("priority")) {
                                        int priority = groupJson.get("priority").getAsInt();
                                        newGroup.setPriority(priority);
                                    }

                                    if (groupJson.has("default")) {
                                        boolean gDefault = groupJson.get("default").getAsBoolean();
                                        newGroup.setDefault(gDefault);
                                    }

                                    if (groupJson.has("server")) {
                                        String server = groupJson.get("server").getAsString();

                                        // An empty server string is passed on as null rather than
                                        // as an empty name; world and the per-permission fields
                                        // follow the same rule.
                                        if (server.equals("")) {
                                            server = null;
                                        }

                                        newGroup.setServer(server);
                                    }

                                    if (groupJson.has("world")) {
                                        String world = groupJson.get("world").getAsString();

                                        if (world.equals("")) {
                                            world = null;
                                        }

                                        newGroup.setWorld(world);
                                    }

                                    // if group has permissions, add them aswell
                                    if (permissions.size() > 0) {

                                        for (JsonElement permission : permissions) {

                                            JsonObject permissionJson = permission.getAsJsonObject();

                                            String pName = permissionJson.get("permission").getAsString();

                                            // Each permission is built through a PermissionCreator
                                            // and only stored by create() at the end of the loop
                                            // body, after its optional scope, expiration and sign
                                            // have been set.
                                            PermissionCreator newPermission = newGroup.newPermission(pName);

                                            if (permissionJson.has("world")) {
                                                String world = permissionJson.get("world").getAsString();

                                                if (world.equals("")) {
                                                    world = null;
                                                }

                                                newPermission.setWorld(world);
                                            }

                                            if (permissionJson.has("server")) {
                                                String server = permissionJson.get("server").getAsString();

                                                if (server.equals("")) {
                                                    server = null;
                                                }

                                                newPermission.setServer(server);
                                            }

                                            if (permissionJson.has("expiration")) {
                                                // Reading through getAsString accepts both a JSON
                                                // number and a numeric string, while a non-numeric
                                                // value throws NumberFormatException and leads to
                                                // the 400 branch.
                                                long expiration = Long.parseLong(permissionJson.get("expiration").getAsString());

                                                // 0 is stored as is; any other value counts as
                                                // seconds from now, e.g. 3600 becomes 3,600,000 ms
                                                // added to System.currentTimeMillis(), one hour
                                                // ahead.
                                                if (expiration == 0) {
                                                    newPermission.setExpiration(0);
                                                } else {
                                                    expiration = expiration * 1000;

                                                    newPermission.setExpiration(System.currentTimeMillis() + expiration);
                                                }
                                            }

                                            // Without a positive key setPositive is never called
                                            // for this permission.
                                            if (permissionJson.has("positive")) {
                                                boolean positive = permissionJson.get("positive").getAsBoolean();

                                                newPermission.setPositive(positive);
                                            }

                                            newPermission.create();
                                        }
                                    }

                                    // if group has parent groups to inherit, add them to ArrayList for late editing
                                    if (inherits.size() > 0) {

                                        for (JsonElement groupInherit : inherits) {
                                            JsonObject groupInheritJson = groupInherit.getAsJsonObject();

                                            // Links are only recorded here because the parent may
                                            // be a later entry in the array that does not exist
                                            // yet; the two names are kept as a small JSON string
                                            // and parsed back in the second pass.
                                            JsonObject newInherit = new JsonObject();
                                            newInherit.addProperty("origGroup", newGroup.getName());
                                            newInherit.addProperty("inheritGroup", groupInheritJson.get("name").getAsString());

                                            allInherits.add(newInherit.toString());
                                        }
                                    }
                                    // Any %group% in the translated sentence is replaced with this
                                    // group's name.
                                    Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.import.success").replace("%group%", name));
                                } else {
                                    Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.import.skipped").replace("%group%", name));
                                }
                            }

                            // add groups to inherit lists after all groups have been added.
                            if (allInherits.size() > 0) {
                                // Second pass: every new group from the array now exists, so a
                                // parent listed anywhere in the input can be found; an unknown
                                // name is only logged, and the remaining links are still
                                // processed.
                                for (String inherit : allInherits) {
                                    JsonObject inheritJson = Functions.ParseJSONObject(inherit);

                                    String origGroupName = inheritJson.get("origGroup").getAsString();
                                    String inheritGroupName = inheritJson.get("inheritGroup").getAsString();

                                    // The origin was created in the first pass, so this lookup is
                                    // expected to find it; both missing cases log the same
                                    // notExists sentence with the name that was not found.
                                    if (api.getGroups().name(origGroupName).isPresent()) {
                                        Group origGroup = api.getGroups().name(origGroupName).get();

                                        if (api.getGroups().name(inheritGroupName).isPresent()) {
                                            Group inheritGroup = api.getGroups().name(inheritGroupName).get();

                                            // For input [{name:A, inherits:[{name:B}]}, {name:B}]
                                            // A is created before B, and the link from A to B can
                                            // be made only because it waits until B exists.
                                            origGroup.addInheritance(inheritGroup);

                                            Functions.SendDebug(translator.getSentence("api.uperms.groups.import.inherit.added")
                                                    .replace("%inherit%", inheritGroup.getName())
                                                    .replace("%group%", origGroup.getName()));
                                        } else {
                                            Functions.SendDebug(translator.getSentence("api.uperms.groups.import.inherit.notExists").replace("%group%", inheritGroupName));
                                        }

                                    } else {
                                        Functions.SendDebug(translator.getSentence("api.uperms.groups.import.inherit.notExists").replace("%group%", origGroupName));
                                    }
                                }
                            }

                            // send success response
                            JSONObject obj = new JSONObject();
                            obj.put("status", "success");
                            obj.put("msg", translator.getSentence("api.uperms.groups.import.success"));

                            response = obj.toString();
                            // Status 200 is sent even if entries were skipped or inheritance
                            // targets were missing; those cases show up only in the debug output.
                            responseCode = 200;
                            Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.import.success"));
                        } else {
                            // no groups to import
                            JSONObject obj = new JSONObject();
                            obj.put("status", "error");
                            obj.put("msg", translator.getSentence("api.uperms.noGroupsToImport"));

                            response = obj.toString();
                            // An empty array gets 404, kept apart from the 400 given for a
                            // malformed entry.
                            responseCode = 404;
                            Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.noGroupsToImport"));
                        }
                    } catch (Exception e) {
                        // unknown error if code gets here
                        JSONObject obj = new JSONObject();
                        obj.put("status", "error");
                        obj.put("msg", translator.getSentence("api.unknownError"));

                        response = obj.toString();
                        // Any exception inside the import, such as a missing field, a wrong type
                        // or a bad expiration, yields 400 with the generic sentence; nothing
                        // undoes the work already done for earlier entries.
                        responseCode = 400;
                        Functions.SendDebug(translator.getSentence("api.unknownError"));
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
            // UltraPermissions missing or not supported
            JSONObject obj = new JSONObject();
            obj.put("status", "error");
            obj.put("msg", translator.getSentence("api.uperms.toOldVersion"));

            response = obj.toString();
            // A missing or unsupported UltraPermissions answers with HTTP 200 and status error in
            // the body, so callers must read the status field to detect it.
            responseCode = 200;
            Functions.SendDebug(translator.getSentence("api.uperms.toOldVersion"));
        }

        // send response
        response = response.trim();
        String encoding = "UTF-8";


        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        // The length given to sendResponseHeaders is the UTF-8 byte count, not the character
        // count, so translated text with non-ASCII characters is sent in full.
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // HttpExchange needs the headers sent before anything is written to the body.
        t.sendResponseHeaders(responseCode, bytes.length);

        OutputStream os = t.getResponseBody();
        os.write(bytes);
        // Closing the response stream completes the exchange.
        os.close();

    }
}
