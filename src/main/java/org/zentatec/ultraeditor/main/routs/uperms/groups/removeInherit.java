/*
 * Handles an HTTP request that makes one UltraPermissions group stop inheriting from another and
 * answers with a JSON object holding status and msg. The checks run in order: the plugin is
 * usable, an Auth header is present and accepted, the body has oldName, that group exists, the
 * body has inherit, and that second group exists. The first failure picks the translated message
 * and the status code. Every outcome only assigns response and responseCode, and one write at the
 * end of handle sends them.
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

public class removeInherit implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();

        // A missing Auth header yields null rather than an empty list, and that null selects the
        // missingKey branch. Only the header's first value is checked.
        List<String> Key = t.getRequestHeaders().get("Auth");

        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");

        // The default 500 Unknown reply is replaced by whichever branch runs below.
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
                    // The request body is read as UTF-8, rejoined with \n and trimmed, so the
                    // final added newline never reaches the JSON parser.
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
                        String oldName = json.get("oldName").getAsString();

                        UltraPermissionsAPI api = UltraPermissions.getAPI();

                        // The group lookup runs twice, once to test for presence and once to get
                        // the value. The test guarantees that get() on the next line finds a
                        // group.
                        if(api.getGroups().name(oldName).isPresent()) {
                            Group group = api.getGroups().name(oldName).get();
                            // Only the inherit handling sits inside this try, so the oldName and
                            // group checks above are outside it.
                            try {
                                if (json.has("inherit")) {
                                    String inheritName = json.get("inherit").getAsString();

                                    // The inherit target must itself be an existing group. A name
                                    // that finds no group gets 404 with inheritGroupNotFound.
                                    if (api.getGroups().name(inheritName).isPresent()) {
                                        Group inheritGroup = api.getGroups().name(inheritName).get();

                                        // The debug line is written before removeInheritance runs,
                                        // so it appears even if that call then throws.
                                        Functions.SendDebug("Uperms > Removed inherit " + inheritGroup.getName() + " from group " + group.getName());


                                        // The group and inheritGroup objects come from the same
                                        // API, and the call is made on the group named by oldName.
                                        // For example, oldName vip with inherit default removes
                                        // default from vip's inheritance, not the reverse.
                                        group.removeInheritance(inheritGroup);

                                        JSONObject obj = new JSONObject();
                                        obj.put("status", "success");
                                        // In the reply, %inherit% is replaced by the parent
                                        // group's name and %group% by the child group's name.
                                        obj.put("msg", translator.getSentence("api.uperms.groups.deleteInherit.success")
                                                .replace("%inherit%", inheritGroup.getName())
                                                .replace("%group%", group.getName()));
                                        response = obj.toString();
                                        responseCode = 200;
                                    } else {
                                        JSONObject obj = new JSONObject();
                                        obj.put("status", "error");
                                        obj.put("msg", translator.getSentence("api.uperms.groups.inheritGroupNotFound"));
                                        response = obj.toString();
                                        responseCode = 404;

                                        Functions.SendDebug(translator.getSentence("api.uperms.groups.inheritGroupNotFound"));
                                    }
                                } else {
                                    // A body with a valid group but no inherit field gets 404 with
                                    // missingInherit.
                                    JSONObject obj = new JSONObject();
                                    obj.put("status", "error");
                                    obj.put("msg", translator.getSentence("api.uperms.groups.missingInherit"));
                                    response = obj.toString();
                                    responseCode = 404;

                                    Functions.SendDebug(translator.getSentence("api.uperms.groups.missingInherit"));
                                }
                            }
                            catch (Error e)
                            {
                                // This catches Error throwables from the inherit handling. The
                                // reply is 400 with the generic unknownError text, and the
                                // throwable's message is logged.
                                JSONObject obj = new JSONObject();
                                obj.put("status", "error");
                                obj.put("msg", translator.getSentence("api.unknownError"));
                                response = obj.toString();
                                responseCode = 400;

                                Functions.SendDebug(e.getMessage());
                            }
                        } else {
                            // An oldName that matches no group gets 404 with groupNotFound.
                            JSONObject obj = new JSONObject();
                            obj.put("status", "error");
                            obj.put("msg", translator.getSentence("api.uperms.groupNotFound"));
                            response = obj.toString();
                            responseCode = 404;

                            Functions.SendDebug(translator.getSentence("api.uperms.groupNotFound"));
                        }

                    }  else {
                        // A body without oldName gets 404, the same code used for the other
                        // missing or unknown values.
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
            JSONObject obj = new JSONObject();
            obj.put("status", "error");
            obj.put("msg", translator.getSentence("api.uperms.toOldVersion"));
            response = obj.toString();
            // The plugin check failure reports error in its JSON but uses HTTP code 200.
            responseCode = 200;

            Functions.SendDebug(translator.getSentence("api.uperms.toOldVersion"));
        }

        response = response.trim();

        final String encoding = "UTF-8";

        // The Content-Type header has to be set before sendResponseHeaders, since that call sends
        // the headers.
        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // The declared length is the byte length of the UTF-8 array written next. Using
        // response.length() would undercount any non-ASCII characters in msg.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        // Closing the stream ends the exchange.
        os.close();
    }
}
