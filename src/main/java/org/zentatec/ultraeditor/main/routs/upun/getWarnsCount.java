/*
 * Reports how many UltraPunishments warnings exist, after the same plugin and Auth header checks
 * the other handlers use. The count is wrapped as {"count": n} inside a one-element array. The
 * chosen status and body are then sent once at the end as UTF-8 JSON.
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
import me.TechsCode.UltraPunishments.tools.WarningList;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class getWarnsCount implements HttpHandler {


    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();


        // When the Auth header is absent this list is null and the reply is 401. Otherwise only
        // its first value goes to CheckAuth.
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
                    // No request body is read. The full warning list is fetched only for its size.
                    WarningList warns = UltraPunishments.getAPI().getWarnings();

                    ArrayList<String> data = new ArrayList<String>();


                    JSONObject obj = new JSONObject();
                    // With 3 warnings the reply is [{"count":3}]; with none it is [{"count":0}].
                    obj.put("count", warns.size());
                    data.add(obj.toString());


                    // ArrayList.toString supplies the surrounding brackets that turn the single
                    // object into a JSON array.
                    response = data.toString();
                    responseCode = 200;
                    Functions.SendDebug("Upun > " + translator.getSentence("api.upun.warn.gotWarningCount.success"));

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
        // The byte length, not the character length, has to be declared because the body is
        // written as raw UTF-8 bytes.
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
