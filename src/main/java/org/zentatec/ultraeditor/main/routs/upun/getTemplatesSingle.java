/*
 * Answers an HTTP request for one punishment template. It first confirms that UltraPunishments is
 * usable and that the first Auth header value passes CheckAuth. It then reads the JSON body, looks
 * up the template by its integer "key" and replies with a one-element JSON array describing it.
 * Every branch only assigns response and responseCode, and the single write at the end sends
 * whichever pair was set last.
 */
package org.zentatec.ultraeditor.main.routs.upun;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import me.TechsCode.UltraPunishments.UltraPunishments;
import me.TechsCode.UltraPunishments.storage.types.Template;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class getTemplatesSingle implements HttpHandler {


    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();


        // The list is null when the client sent no Auth header, and that case gets 401 below. When
        // several Auth values are sent, only the first is passed to CheckAuth.
        List<String> Key = t.getRequestHeaders().get("Auth");
        // This fallback reply with status 500 survives on any path that never overwrites it, for
        // example a valid, authorised body that has no "key" field.
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        int responseCode = 500;

        // When the plugin check fails, the reply is 401 with the too-old-version sentence and the
        // request body is never read.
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
                    // The body is decoded as UTF-8 and read line by line. The lines are rejoined
                    // with "\n" and the result is trimmed, so leading or trailing blank lines
                    // never reach the JSON parser.
                    InputStreamReader isr =  new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
                    BufferedReader br = new BufferedReader(isr);

                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    String body = sb.toString().trim();
                    JsonObject json = Functions.ParseJSONObject(body);
                    // Inside this try, a "key" that is not an integer (getAsInt throws) or any
                    // exception from the plugin lookup becomes a 400 with the generic
                    // unknown-error sentence. The exception message goes to the debug log.
                    try{
                        if(json.has("key")){
                            int templateKey = json.get("key").getAsInt();

                            // key(...) returns a list, and only its first element is used. An
                            // empty list is answered with 400 and "Template not found".
                            if(!UltraPunishments.getAPI().getTemplates().key(templateKey).isEmpty()){
                                Template template = UltraPunishments.getAPI().getTemplates().key(templateKey).get(0);


                                // The single template is wrapped in a list so the reply is a JSON
                                // array: ArrayList.toString of one JSON object string gives
                                // "[{...}]".
                                ArrayList<String> data = new ArrayList<String>();

                                    JSONObject obj = new JSONObject();
                                    obj.put("key", template.getKey());
                                    obj.put("name", template.getName());
                                    obj.put("type", template.getType().toString());
                                    obj.put("icon", template.getIcon());
                                    obj.put("duration", template.getDuration());
                                    // An absent reason is sent as "", so the "reason" field is
                                    // present in every successful reply.
                                    if(template.getReason().isPresent()){
                                        obj.put("reason", template.getReason().get());
                                    }else{
                                        obj.put("reason", "");
                                    }
                                    data.add(obj.toString());


                                response = data.toString();
                                responseCode = 200;
                                Functions.SendDebug("Upun > " + translator.getSentence("api.upun.template.gotTemplateSigle.success"));
                            }else{
                                JSONObject obj = new JSONObject();
                                obj.put("status", "error");
                                obj.put("msg",  "Template not found");
                                response = obj.toString();
                                responseCode = 400;
                                Functions.SendDebug("Template not found");
                            }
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
        // The content length is the UTF-8 byte count, not the character count. A reply containing
        // one "é" is one byte longer than response.length().
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // Headers, including the exact body length, must be sent before anything is written to the
        // body stream. Closing the stream completes the exchange.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
