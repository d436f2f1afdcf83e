/*
 * Creates a punishment through the UltraPunishments API from a JSON body. The body names a target
 * player UUID and a type of mute, ban or freeze, plus optional issuer, reason, server and
 * duration. The target must already be in the plugin's player index. The optional fields are
 * applied to a PunishmentCreator one by one, and a failed issuer or server lookup records a 404
 * instead of stopping. The creator is committed with create() only when no such error was
 * recorded, and the final response and status are sent once at the end.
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
import java.util.Locale;
import java.util.UUID;

import me.TechsCode.UltraPunishments.UltraPunishments;
import me.TechsCode.UltraPunishments.base.networking.NServer;
import me.TechsCode.UltraPunishments.base.networking.SpigotNetworkManager;
import me.TechsCode.UltraPunishments.storage.types.IndexedPlayer;
import me.TechsCode.UltraPunishments.storage.types.PunishmentType;
import me.TechsCode.UltraPunishments.tools.PunishmentCreator;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class createPun implements HttpHandler {


    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();


        // A missing Auth header leaves this null and yields 401. Only the first value is checked.
        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        // The 500 value also serves as "no error yet": the check before pun.create() depends on it
        // still being 500 after the optional fields are processed.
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
                    // The body is read as UTF-8 lines, rejoined with "\n" and trimmed before
                    // parsing.
                    InputStreamReader isr =  new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
                    BufferedReader br = new BufferedReader(isr);

                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    String body = sb.toString().trim();
                    JsonObject json = Functions.ParseJSONObject(body);
                    // UUID.fromString throws IllegalArgumentException on a malformed "target" or
                    // "issuer", and the Gson getters throw on values of the wrong JSON kind. Every
                    // such exception ends here as a 400 with the unknown-error sentence.
                    try{
                        if(json.has("target")){
                            UUID target = UUID.fromString(json.get("target").getAsString());
                            if(json.has("type")){
                                // Lower-casing lets "BAN" or "Ban" match "ban". The conversion
                                // uses the JVM's default locale.
                                String type = json.get("type").getAsString().toLowerCase(Locale.getDefault());
                                // This MUTE start value is replaced inside the accepted branch,
                                // because the switch has a case for each of the three names the if
                                // allows.
                                PunishmentType punType = PunishmentType.MUTE;
                                if(type.equals("mute") || type.equals("ban") || type.equals("freeze")){
                                    switch(type){
                                        case "mute":
                                            punType = PunishmentType.MUTE;
                                            break;
                                        case "ban":
                                            punType = PunishmentType.BAN;
                                            break;
                                        case "freeze":
                                            punType = PunishmentType.FREEZE;
                                            break;
                                    }


                                    // The target must be present in the plugin's player index.
                                    // Otherwise the reply is 404 with the target-not-found
                                    // sentence and no punishment is built.
                                    if(UltraPunishments.getAPI().getPlayerIndexes().get(target).isPresent()){
                                        IndexedPlayer indexedTarget = UltraPunishments.getAPI().getPlayerIndexes().get(target).get();
                                        // The creator exists from here on, but nothing is stored
                                        // until create() runs.
                                        PunishmentCreator pun = UltraPunishments.getAPI().newPunishment(indexedTarget, punType);

                                        // Without an "issuer" field, no issuer is set on the
                                        // creator by this handler.
                                        if(json.has("issuer")) {
                                            UUID issuer = UUID.fromString(json.get("issuer").getAsString());

                                            if(UltraPunishments.getAPI().getPlayerIndexes().get(issuer).isPresent()) {
                                                IndexedPlayer indexedIssuer = UltraPunishments.getAPI().getPlayerIndexes().get(issuer).get();
                                                pun.setIssuer(indexedIssuer);
                                            }else{
                                                JSONObject obj = new JSONObject();
                                                obj.put("status", "error");
                                                obj.put("msg",  translator.getSentence("api.upun.issuerNotFound"));
                                                response = obj.toString();
                                                responseCode = 404;
                                            }
                                        }

                                        if(json.has("reason")) {
                                            String reason = json.get("reason").getAsString();
                                            pun.setReason(reason);
                                        }
                                        if(json.has("server")) {
                                            String server = json.get("server").getAsString();

                                            // An empty "server" string is treated like a missing
                                            // field: no server is set and no error is recorded.
                                            if(!server.isEmpty()){
                                                // If the network manager is not a
                                                // SpigotNetworkManager, the cast throws and the
                                                // catch below replies 400.
                                                SpigotNetworkManager manager = (SpigotNetworkManager)UltraPunishments.getAPI().getNetworkManager();
                                                if(manager.getServerFromName(server).isPresent()){
                                                    NServer nServer = manager.getServerFromName(server).get();
                                                    pun.setServer(nServer);
                                                }else{
                                                    JSONObject obj = new JSONObject();
                                                    obj.put("status", "error");
                                                    obj.put("msg",  translator.getSentence("api.upun.serverNotFound"));
                                                    response = obj.toString();
                                                    responseCode = 404;
                                                }

                                            }

                                        }
                                        if(json.has("duration")) {
                                            // request gives seconds, the punishment takes milliseconds
                                            long duration = json.get("duration").getAsLong() * 1000;
                                            // For example, "duration": 3600 becomes 3,600,000 ms.
                                            // Without the field, no duration is set by this
                                            // handler.
                                            pun.setDuration(duration);
                                        }

                                        // Only while no check above has answered with an error.
                                        if(responseCode == 500){
                                            pun.create();


                                            JSONObject obj = new JSONObject();
                                            obj.put("status", "success");
                                            // The %player% placeholder in the success sentence is
                                            // replaced with the target's indexed name. The same
                                            // text goes to the reply and the debug log.
                                            obj.put("msg",  translator.getSentence("api.upun.pun.create.success").replaceAll("%player%", indexedTarget.getName()));
                                            response = obj.toString();
                                            responseCode = 200;
                                            Functions.SendDebug(translator.getSentence("api.upun.pun.create.success").replaceAll("%player%", indexedTarget.getName()));
                                        }
                                    }else{
                                        JSONObject obj = new JSONObject();
                                        obj.put("status", "error");
                                        obj.put("msg",  translator.getSentence("api.upun.targetNotFound"));
                                        response = obj.toString();
                                        responseCode = 404;
                                    }
                                }else{
                                    // Any type other than mute, ban or freeze is answered with 404
                                    // and the invalid-type sentence.
                                    JSONObject obj = new JSONObject();
                                    obj.put("status", "error");
                                    obj.put("msg",  translator.getSentence("api.upun.invalidType"));
                                    response = obj.toString();
                                    responseCode = 404;
                                }
                            }else{
                                JSONObject obj = new JSONObject();
                                obj.put("status", "error");
                                obj.put("msg",  translator.getSentence("api.upun.missingType"));
                                response = obj.toString();
                                responseCode = 404;
                            }
                        }else{
                            JSONObject obj = new JSONObject();
                            obj.put("status", "error");
                            obj.put("msg",  translator.getSentence("api.upun.missingTarget"));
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
        // The body is sent as UTF-8 bytes, and their count is the length declared in the response
        // headers.
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
