/*
 * Answers an HTTP request with every UltraPermissions group as JSON, once the plugin check passes
 * and the request's Auth header holds an accepted key. The handler picks one of three outcomes:
 * plugin check failed, key missing or rejected, or success. Each outcome sets a response string
 * and a status code, and a single shared tail writes that string as UTF-8 JSON. On success each
 * group is turned into a JSON object by Functions.createGroupJson, and the body is the list of
 * those objects' serialized strings.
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

public class getGroups implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {
        //Get data
        Translator translator = new Translator();

        // The header lookup gives null when no Auth header was sent, which the null check below
        // answers with 401; when several values are present, only the first is checked.
        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        // This is the fallback body with code 500, but every branch below replaces it in this
        // handler.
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


                    ArrayList<String> data = new ArrayList<>();

                    // Each group is serialized on its own, in the API's iteration order, with no
                    // filtering or sorting.
                    for (Group g : api.getGroups()) {

                        JSONObject obj = Functions.createGroupJson(g);
                        data.add(obj.toString());
                    }

                    // ArrayList.toString joins the elements as [a, b]. Because each element is
                    // already a JSON object string, the result reads as a JSON array, and no
                    // groups gives [].
                    response = data.toString();
                    responseCode = 200;

                    Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.gotGroups"));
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
            // A failed plugin check still answers 200, so the HTTP code alone does not separate
            // this error from success; the status field in the body does.
            responseCode = 200;

            Functions.SendDebug(translator.getSentence("api.uperms.toOldVersion"));
        }





        //Send data

        response = response.trim();
        String encoding = "UTF-8";
        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // The length must be the UTF-8 byte count, not the character count, since one character
        // can take several bytes. Headers must be set before this call, because sending them ends
        // header changes.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        // Closing the body stream completes the exchange.
        os.close();
    }
}
