/*
 * Returns each template's key and name as a JSON array, a lighter form of the full template
 * listing. Access is gated by Functions.isPluginValid, the presence of an Auth header and
 * CheckAuth on its first value, checked in that order. Each failure is answered by a 401 JSON
 * error whose msg is translated. On success the array is sent as UTF-8 with status 200.
 */
package org.zentatec.ultraeditor.main.routs.upun;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import me.TechsCode.UltraPunishments.UltraPunishments;
import me.TechsCode.UltraPunishments.storage.types.Template;
import me.TechsCode.UltraPunishments.tools.TemplateList;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class getTemplatesName implements HttpHandler {

    @Override
    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();
        // The list is null exactly when the request carries no Auth header.
        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
            defaultResponse.put("status", "error");
            defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        int responseCode =  500;

        if(Functions.isPluginValid("UltraPunishments")) {
            if ((Key != null)) {
                // Only the header's first value reaches CheckAuth.
                if (!new Functions().CheckAuth(Key.get(0))) {
                    JSONObject obj = new JSONObject();
                    obj.put("status", "error");
                    obj.put("msg", translator.getSentence("api.invalidKey"));
                    response = obj.toString();
                    responseCode = 401;
                    Functions.SendDebug(translator.getSentence("api.invalidKey"));
                } else {
                    TemplateList templates = UltraPunishments.getAPI().getTemplates();
                    ArrayList<String> data = new ArrayList<String>();
                    // Each template yields an object with just key and name. In json-simple
                    // JSONObject is a HashMap, so the key order in the text is not the put order.
                    for(Template template : templates) {
                        JSONObject obj = new JSONObject();
                        obj.put("key", template.getKey());
                        obj.put("name", template.getName());
                        data.add(obj.toString());
                    }
                    // Joining by List.toString gives valid JSON array text such as [{...}, {...}],
                    // or [] when there are no templates.
                    response = data.toString();
                    responseCode = 200;
                    Functions.SendDebug("Upun > "+translator.getSentence("api.upun.template.gotTemplatesName.success"));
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
            obj.put("msg", translator.getSentence("api.upun.toOldVersion"));
            response = obj.toString();
            // The version failure shares status 401 with the key failures and differs only in msg.
            responseCode = 401;
            Functions.SendDebug(translator.getSentence("api.upun.toOldVersion"));
        }

        response = response.trim();
        String encoding = "UTF-8";
        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // The length is the encoded byte count, which exceeds the character count when messages
        // contain non-ASCII characters.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }

}
