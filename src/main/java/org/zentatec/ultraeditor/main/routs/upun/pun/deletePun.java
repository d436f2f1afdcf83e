/*
 * Deletes one punishment, chosen by the integer "key" field of the JSON request body, after the
 * plugin check and the Auth header check pass. The lookup returns a list, and the first match is
 * removed before a success message is returned. An empty list, a missing key and a thrown
 * exception each produce their own error reply. All branches only set response and responseCode,
 * which are written once at the end.
 */
package org.zentatec.ultraeditor.main.routs.upun.pun;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import me.TechsCode.UltraPunishments.UltraPunishments;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class deletePun implements HttpHandler {


    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();


        // A null list means the Auth header was absent and the reply is 401. Only the first value
        // is validated.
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
                    // The body is read as UTF-8 lines, rejoined with "\n" and trimmed before being
                    // handed to ParseJSONObject.
                    InputStreamReader isr =  new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
                    BufferedReader br = new BufferedReader(isr);

                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    String body = sb.toString().trim();
                    JsonObject json = Functions.ParseJSONObject(body);
                    // A "key" that is not an integer makes getAsInt throw, and that exception,
                    // like any other from the plugin, is answered with 400 and the unknown-error
                    // sentence.
                    try{
                        if(json.has("key")){
                            // For example, a body of {"key": 12} gives punKey 12.
                            int punKey = json.get("key").getAsInt();

                            // The lookup by key runs twice: here to test that the list is
                            // non-empty, and again on the next line to reach its first element.
                            if(UltraPunishments.getAPI().getPunishments().key(punKey).size() != 0){
                                // Only the first punishment in the returned list is removed, even
                                // if the list holds more than one.
                                UltraPunishments.getAPI().getPunishments().key(punKey).get(0).remove();

                                JSONObject obj = new JSONObject();
                                obj.put("status", "success");
                                obj.put("msg",  translator.getSentence("api.upun.pun.delete.success"));
                                response = obj.toString();
                                responseCode = 200;
                                Functions.SendDebug(translator.getSentence("api.upun.pun.delete.success"));
                            }else{
                                JSONObject obj = new JSONObject();
                                obj.put("status", "error");
                                // The %punKey% placeholder is replaced with the number, so key 12
                                // puts "12" into the not-found message.
                                obj.put("msg",  translator.getSentence("api.upun.pun.doesNotExist").replaceAll("%punKey%", String.valueOf(punKey)));
                                response = obj.toString();
                                responseCode = 404;
                            }
                        }else{
                            // A body without a "key" field gets 404 with the missing-key sentence,
                            // and nothing is removed.
                            JSONObject obj = new JSONObject();
                            obj.put("status", "error");
                            obj.put("msg",  translator.getSentence("api.upun.pun.missingKey"));
                            response = obj.toString();
                            responseCode = 404;
                        }


                    }catch(Exception e){
                        JSONObject obj = new JSONObject();
                        obj.put("status", "error");
                        obj.put("msg",  translator.getSentence("api.unknownError"));
                        response = obj.toString();
                        responseCode = 400;
                        Functions.SendDebug(e.getMessage());
                    }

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
        // The declared length is the UTF-8 byte count of the trimmed response, which matches what
        // os.write sends.
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
