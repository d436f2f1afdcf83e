/*
 * Reports how many punishments the UltraPunishments API holds. The request passes three checks in
 * turn: plugin validity via Functions.isPluginValid, an Auth header being present, and CheckAuth
 * accepting its first value. Any failure is answered with a 401 JSON error carrying a translated
 * msg. On success the count is sent with status 200 as UTF-8 JSON.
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
import me.TechsCode.UltraPunishments.tools.PunishmentList;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class getPunsCount implements HttpHandler {

    @Override
    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();
        // Null here means the request had no Auth header at all.
        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
            defaultResponse.put("status", "error");
            defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        int responseCode =  500;

        if(Functions.isPluginValid("UltraPunishments")) {
            if ((Key != null)) {
                // A key that CheckAuth rejects gets the invalid-key message, which is distinct
                // from the missing-header message further down.
                if (!new Functions().CheckAuth(Key.get(0))) {
                    JSONObject obj = new JSONObject();
                    obj.put("status", "error");
                    obj.put("msg", translator.getSentence("api.invalidKey"));
                    response = obj.toString();
                    responseCode = 401;
                    Functions.SendDebug(translator.getSentence("api.invalidKey"));
                } else {
                    // The full list is fetched only to read its size.
                    PunishmentList puns = UltraPunishments.getAPI().getPunishments();
                    ArrayList<String> data = new ArrayList<String>();

                    // Wrapping the single object in a list keeps the body an array like the
                    // listing routes, so 5 punishments give [{"count":5}].
                    JSONObject obj = new JSONObject();
                    obj.put("count", puns.size());
                    data.add(obj.toString());

                    response = data.toString();
                    responseCode = 200;
                    Functions.SendDebug("Upun > "+translator.getSentence("api.upun.pun.gotPunCount.success"));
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
            // This 401 is chosen before any key is looked at, because the plugin check is the
            // outermost condition.
            responseCode = 401;
            Functions.SendDebug(translator.getSentence("api.upun.toOldVersion"));
        }

        response = response.trim();
        String encoding = "UTF-8";
        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // The length is counted in encoded bytes, which differs from the character count when a
        // message holds non-ASCII text.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }

}
