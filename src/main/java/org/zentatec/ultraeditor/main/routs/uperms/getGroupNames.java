/*
 * Returns every UltraPermissions group as a short summary of its key, name and priority. It reads
 * no request body. After the plugin check, the Auth header check and CheckAuth, it walks
 * api.getGroups() and sends the collected objects as one JSON array text. Failures are answered
 * with a translated status/msg object, and the shared block at the end writes the reply.
 */
package org.zentatec.ultraeditor.main.routs.uperms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import me.TechsCode.UltraPermissions.UltraPermissions;
import me.TechsCode.UltraPermissions.UltraPermissionsAPI;
import me.TechsCode.UltraPermissions.storage.objects.Group;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class getGroupNames implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {
        // Get messages
        Translator translator = new Translator();

        // Only the first value of the Auth header is passed to CheckAuth.
        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        int responseCode = 500;
        if (Functions.isPluginValid("UltraPermissions")) {
            if (Key != null) {
                if (new Functions().CheckAuth(Key.get(0))) {
                    UltraPermissionsAPI api = UltraPermissions.getAPI();
                    // Each summary is stored as JSON text, so toString gives [{...}, {...}], or []
                    // when there are no groups. In json-simple, JSONObject is a HashMap, so key
                    // order within each object is not fixed.
                    ArrayList<String> data = new ArrayList<>();

                    // Groups appear in the iteration order of api.getGroups().
                    for (final Group g : api.getGroups()) {
                        JSONObject obj = new JSONObject();
                        obj.put("key", g.getKey());
                        obj.put("name", g.getName());
                        obj.put("priority", g.getPriority());

                        data.add(obj.toString());
                    }

                    // The success body is the bare array, with no status field, so 200 is the only
                    // success marker.
                    response = data.toString();
                    responseCode = 200;
                    Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groups.gotNames.success"));
                } else {
                    JSONObject obj = new JSONObject();
                    obj.put("status", "error");
                    obj.put("msg", translator.getSentence("api.invalidKey"));
                    response = obj.toString();
                    responseCode = 401;
                    Functions.SendDebug(translator.getSentence("api.invalidKey"));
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
            // When the plugin check fails, the error body is sent with HTTP 200.
            responseCode = 200;
            Functions.SendDebug(translator.getSentence("api.uperms.toOldVersion"));
        }

        response = response.trim();
        String encoding = "UTF-8";
        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, sent before the body is written.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
