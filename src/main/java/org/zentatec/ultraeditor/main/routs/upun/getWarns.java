/*
 * Returns every UltraPunishments warning as a JSON array once the plugin check and the Auth header
 * check pass. Each warning becomes one JSON object string, added in the order the WarningList
 * iterates. Missing issuer, target and server values are sent as empty strings. As in the sibling
 * handlers, branches only choose response and responseCode, which are written once at the end as
 * UTF-8 JSON.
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
import me.TechsCode.UltraPunishments.storage.types.Warning;
import me.TechsCode.UltraPunishments.tools.WarningList;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class getWarns implements HttpHandler {


    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();


        // A null list means no Auth header was sent, which yields 401. Only the first value is
        // checked.
        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        int responseCode = 500;

        if(Functions.isPluginValid("UltraPunishments")){

            if(Key == null){
                JSONObject obj = new JSONObject();
                obj.put("status", "error");
                obj.put("msg",  translator.getSentence("api.missingKey"));
                response = obj.toString();
                responseCode = 401;
                Functions.SendDebug(translator.getSentence("api.missingKey"));
            }else{
                if(!new Functions().CheckAuth(Key.get(0))){
                    JSONObject obj = new JSONObject();
                    obj.put("status", "error");
                    obj.put("msg",  translator.getSentence("api.invalidKey"));
                    response = obj.toString();
                    responseCode = 401;
                    Functions.SendDebug(translator.getSentence("api.invalidKey"));
                }else{
                    // No request body is read, and the reply lists all warnings without filtering.
                    WarningList warns = UltraPunishments.getAPI().getWarnings();

                    ArrayList<String> data = new ArrayList<String>();

                    // With no warnings the loop adds nothing and the reply is "[]".
                    for (Warning warn : warns){
                        JSONObject obj = new JSONObject();
                        obj.put("key", warn.getKey());
                        // The issuer's UUID is sent as a string when present; otherwise the field
                        // is "".
                        if(warn.getIssuer().get().isPresent()){
                            obj.put("issuer", warn.getIssuer().get().get().getUuid().toString());
                        }else{
                            obj.put("issuer", "");
                        }
                        obj.put("issuerName", warn.getIssuerName());
                        if(warn.getTarget().get().isPresent()){
                            obj.put("target", warn.getTarget().get().get().getUuid().toString());
                        }else{
                            obj.put("target", "");
                        }

                        // targetName uses the same presence test as "target", so the two fields
                        // are either both filled or both "".
                        obj.put("targetName", warn.getTarget().get().isPresent() ? warn.getTarget().get().get().getName() : "");

                        obj.put("createdAt", warn.getTimeCreated());
                        obj.put("reason", warn.getReason());
                        // The "seen" and "kick" entries of the warning's state are copied under
                        // the same names without conversion.
                        obj.put("seen", warn.getState().get("seen"));
                        obj.put("kick", warn.getState().get("kick"));

                        if(warn.getServer().isPresent()){
                            obj.put("server", warn.getServer().get());
                        }else{
                            obj.put("server", "");
                        }

                        data.add(obj.toString());
                    }

                    // ArrayList.toString joins the element strings with ", " inside brackets. Two
                    // warnings give "[{...}, {...}]", which is a valid JSON array because each
                    // element is already a serialized object.
                    response = data.toString();
                    responseCode = 200;
                    Functions.SendDebug("Upun > " + translator.getSentence("api.upun.warn.gotWarnings.success"));

                }
            }

        }else{
            JSONObject obj = new JSONObject();
            obj.put("status", "error");
            obj.put("msg",  translator.getSentence("api.upun.toOldVersion"));
            response = obj.toString();
            responseCode = 401;
            Functions.SendDebug(translator.getSentence("api.upun.toOldVersion"));
        }


        response = response.trim();// remove whitespace or newlines



        String encoding = "UTF-8";


        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        // The length passed to sendResponseHeaders is the UTF-8 byte count, which exceeds the
        // character count when names or reasons contain non-ASCII characters.
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
