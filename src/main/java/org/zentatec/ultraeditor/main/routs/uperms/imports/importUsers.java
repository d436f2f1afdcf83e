/*
 * Handles an HTTP request that imports user data from a JSON array into UltraPermissions, with the
 * same plugin check, Auth header check, body parsing and single final response as the group
 * import. Each entry is matched by UUID against users the API already knows. A matched user gets
 * its optional prefix, suffix and superadmin flag set. Its additional permissions and group
 * memberships are replaced when the entry supplies non-empty lists. An entry with an unknown UUID
 * is passed over without creating a user or logging anything.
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
import java.util.List;
import java.util.UUID;

import me.TechsCode.UltraPermissions.UltraPermissions;
import me.TechsCode.UltraPermissions.UltraPermissionsAPI;
import me.TechsCode.UltraPermissions.storage.PermissionCreator;
import me.TechsCode.UltraPermissions.storage.objects.Group;
import me.TechsCode.UltraPermissions.storage.objects.Permission;
import me.TechsCode.UltraPermissions.storage.objects.User;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class importUsers implements HttpHandler {

    public void handle(HttpExchange t) throws IOException {
        // translation config
        Translator translator = new Translator();

        // Only the first value of the Auth header is checked; a missing header is handled by the
        // null test below.
        List<String> Key = t.getRequestHeaders().get("Auth");

        // response has failed by default
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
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
                    // Lines are joined with a newline and the result is trimmed, so the parsed
                    // text is the same whatever line endings the client used.
                    InputStreamReader isr = new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
                    BufferedReader br = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    String body = sb.toString().trim();

                    // Parsing and getAPI run before the try block, so only exceptions from the
                    // import loop are mapped to status 400.
                    JsonArray json = Functions.ParseJSONArray(body);

                    UltraPermissionsAPI api = UltraPermissions.getAPI();

                    try {
                        // check if json has users it can work with
                        if (json.size() > 0) {

                            for (JsonElement user : json) {
                                JsonObject userJson = user.getAsJsonObject();

                                // UUID.fromString throws IllegalArgumentException on a malformed
                                // value, and a missing uuid, name, permissions or groups key makes
                                // get return null. Either way the request ends with 400, and
                                // earlier users keep the changes already applied to them.
                                UUID uuid = UUID.fromString(userJson.get("uuid").getAsString());
                                // name must be present, its value is not used
                                userJson.get("name").getAsString();
                                JsonArray permissions = userJson.get("permissions").getAsJsonArray();
                                JsonArray groups = userJson.get("groups").getAsJsonArray();

                                // if uuid exists, edit user data
                                if (api.getUsers().uuid(uuid).isPresent()) {
                                    // Reached only for a known UUID; there is no else branch, so
                                    // an unknown user is ignored and the request can still end
                                    // with 200.
                                    User existingUser = api.getUsers().uuid(uuid).get();

                                    if (userJson.has("prefix")) {
                                        String prefix = userJson.get("prefix").getAsString();
                                        existingUser.setPrefix(prefix);
                                    }

                                    if (userJson.has("suffix")) {
                                        String suffix = userJson.get("suffix").getAsString();
                                        existingUser.setSuffix(suffix);
                                    }

                                    if (userJson.has("superAdmin")) {
                                        boolean superAdmin = userJson.get("superAdmin").getAsBoolean();
                                        existingUser.setSuperadmin(superAdmin);
                                    }

                                    // if user has permissions, remove old ones add new ones
                                    if (permissions.size() > 0) {

                                        // Remove old ones
                                        for (Permission oldPermission : existingUser.getAdditionalPermissions()) {
                                            // This replacement runs only for a non-empty list: an
                                            // empty permissions array leaves the current
                                            // additional permissions alone, while a non-empty one
                                            // removes all of them before the new ones are created.
                                            oldPermission.remove();
                                        }

                                        // add new permissions
                                        for (JsonElement permission : permissions) {

                                            JsonObject permissionJson = permission.getAsJsonObject();

                                            String pName = permissionJson.get("permission").getAsString();

                                            // Same rules as the group import: an empty world or
                                            // server becomes null, expiration is in seconds from
                                            // now unless it is 0, and create() stores the result.
                                            PermissionCreator newPermission = existingUser.newPermission(pName);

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
                                                long expiration = Long.parseLong(permissionJson.get("expiration").getAsString());

                                                if (expiration == 0) {
                                                    newPermission.setExpiration(0);
                                                } else {
                                                    // E.g. 86400 becomes 86,400,000 ms, so the
                                                    // permission expires one day after this request is
                                                    // handled.
                                                    expiration = expiration * 1000;

                                                    newPermission.setExpiration(System.currentTimeMillis() + expiration);
                                                }
                                            }

                                            if (permissionJson.has("positive")) {
                                                boolean positive = permissionJson.get("positive").getAsBoolean();

                                                newPermission.setPositive(positive);
                                            }

                                            newPermission.create();
                                        }
                                    }

                                    // if user has groups, remove old ones and set new ones
                                    if (groups.size() > 0) {

                                        // An unknown group name throws here and ends in the 400
                                        // branch before any of this user's old groups is removed.
                                        for (JsonElement groupElement : groups) {
                                            api.getGroups().name(groupElement.getAsJsonObject().get("name").getAsString()).orElseThrow();
                                        }

                                        // remove old ones
                                        for (Group oldGroup : existingUser.getActiveGroups()) {
                                            // An empty groups array skips this whole block, so the
                                            // user keeps every current group; otherwise all active
                                            // groups are removed before the listed ones are added
                                            // in array order.
                                            existingUser.removeGroup(oldGroup);
                                        }

                                        // set new groups
                                        for (JsonElement groupElement : groups) {
                                            JsonObject groupJson = groupElement.getAsJsonObject();

                                            // Every name was found above, before the old groups
                                            // were removed.
                                            Group userGroup = api.getGroups().name(groupJson.get("name").getAsString()).get();

                                            existingUser.addGroup(userGroup);
                                        }
                                    }
                                }
                            }

                            // send success response
                            JSONObject obj = new JSONObject();
                            obj.put("status", "success");
                            obj.put("msg", translator.getSentence("api.uperms.users.import.success"));

                            response = obj.toString();
                            // 200 is returned even when no entry matched a known UUID, since
                            // unmatched entries are skipped without notice.
                            responseCode = 200;
                            Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.users.import.success"));
                        } else {
                            // no users to import
                            JSONObject obj = new JSONObject();
                            obj.put("status", "error");
                            obj.put("msg", translator.getSentence("api.uperms.noUsersToImport"));

                            response = obj.toString();
                            // An empty array gets 404, kept apart from the 400 given for a
                            // malformed entry.
                            responseCode = 404;
                            Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.noUsersToImport"));
                        }
                    } catch (Exception e) {
                        // unknown error if code gets here
                        e.printStackTrace();
                        JSONObject obj = new JSONObject();
                        obj.put("status", "error");
                        obj.put("msg", translator.getSentence("api.unknownError"));

                        response = obj.toString();
                        responseCode = 400;
                        Functions.SendDebug(e.getMessage());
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
            // The HTTP code is 200 here, so only the body's status field tells the client that the
            // plugin is missing or unsupported.
            responseCode = 200;
            Functions.SendDebug(translator.getSentence("api.uperms.toOldVersion"));
        }

        // send response
        response = response.trim();
        String encoding = "UTF-8";


        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        // The content length is the UTF-8 byte count, so multibyte characters in translated
        // messages are not cut off.
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        t.sendResponseHeaders(responseCode, bytes.length);

        OutputStream os = t.getResponseBody();
        os.write(bytes);
        // Closing the response stream finishes the exchange; the headers were already sent above,
        // as HttpExchange requires before the body is written.
        os.close();

    }
}
