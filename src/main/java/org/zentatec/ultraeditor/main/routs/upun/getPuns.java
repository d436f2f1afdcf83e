/*
 * Returns every punishment known to the UltraPunishments API as a JSON array, one object per
 * punishment. Three checks gate the data, in this order: Functions.isPluginValid for the plugin,
 * presence of an Auth header, and CheckAuth on its first value. Each failure ends in a 401 JSON
 * error whose msg is a translated sentence. On success each punishment is mapped field by field,
 * the objects are joined into array text, and the body is written as UTF-8 with status 200.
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
import me.TechsCode.UltraPunishments.storage.types.Punishment;
import me.TechsCode.UltraPunishments.tools.PunishmentList;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class getPuns implements HttpHandler {

    @Override
    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();
        // Headers.get yields null when no Auth header was sent, and that null is what routes the
        // request to the missing-key branch.
        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
            defaultResponse.put("status", "error");
            defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        int responseCode =  500;

        // The plugin check comes first, so a failing plugin gets the version error whatever key
        // the request carries.
        if(Functions.isPluginValid("UltraPunishments")) {
            if ((Key != null)) {
                // Only the first value of the Auth header is checked.
                if (!new Functions().CheckAuth(Key.get(0))) {
                    JSONObject obj = new JSONObject();
                    obj.put("status", "error");
                    obj.put("msg", translator.getSentence("api.invalidKey"));
                    response = obj.toString();
                    responseCode = 401;
                    Functions.SendDebug(translator.getSentence("api.invalidKey"));
                } else {
                    PunishmentList puns = UltraPunishments.getAPI().getPunishments();
                    ArrayList<String> data = new ArrayList<String>();
                    // An absent issuer, target, reason or server is written as an empty string, so
                    // every object carries the same set of keys.
                    for(Punishment pun : puns) {
                        JSONObject obj = new JSONObject();

                        obj.put("key", pun.getKey());
                        if(pun.getIssuer().get().isPresent()){
                            obj.put("issuer", pun.getIssuer().get().get().getUuid().toString());
                        } else {
                            obj.put("issuer", "");
                        }
                        // issuerName is read from the punishment itself, not from the issuer
                        // lookup, and is put without an emptiness check.
                        obj.put("issuerName", pun.getIssuerName());
                        if(pun.getTarget().get().isPresent()){
                            obj.put("target", pun.getTarget().get().get().getUuid().toString());
                        } else {
                            obj.put("target", "");
                        }
                        // targetName comes from the same target lookup as target, so both fall
                        // back to empty strings together.
                        if(pun.getTarget().get().isPresent()){
                            obj.put("targetName", pun.getTarget().get().get().getName());
                        } else {
                            obj.put("targetName", "");
                        }
                        obj.put("expiry", pun.getExpiry());
                        obj.put("fullDuration", pun.getFullDuration());
                        obj.put("leftDuration", pun.getLeftDuration());
                        obj.put("type", pun.getType().toString());
                        if(pun.getReason().isPresent()){
                            obj.put("reason", pun.getReason().get());
                        } else {
                            obj.put("reason", "");
                        }
                        if(pun.getServer().isPresent()){
                            obj.put("server", pun.getServer().get());
                        } else {
                            obj.put("server", "");
                        }

                        data.add(obj.toString());
                    }
                    // ArrayList.toString puts the elements in brackets and separates them with a
                    // comma and space. Since each element is JSON object text, two punishments
                    // give [{...}, {...}] and none gives [].
                    response = data.toString();
                    responseCode = 200;
                    Functions.SendDebug("Upun > "+translator.getSentence("api.upun.pun.gotPuns.success"));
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
            responseCode = 401;
            Functions.SendDebug(translator.getSentence("api.upun.toOldVersion"));
        }

        response = response.trim();
        String encoding = "UTF-8";
        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // The declared length is the UTF-8 byte count, so a translated message containing é counts
        // two bytes for that one character.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        // Closing the body stream finishes the exchange.
        os.close();
    }

}
