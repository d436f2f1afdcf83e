/*
 * Handles an HTTP request that issues a warning through the UltraPunishments API, built from a
 * JSON body. handle runs its checks in a fixed order: plugin availability, then the Auth header,
 * then reading and parsing the body, then the fields target, reason, kick, server and the optional
 * issuer. Each failed check builds an error JSON with a translated sentence and a status code. The
 * success branch calls newWarning and builds a success JSON. Every path falls through to one
 * shared tail that writes response and responseCode to the exchange, so a branch only has to set
 * those two variables.
 */
package org.zentatec.ultraeditor.main.routs.upun.warn;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import me.TechsCode.UltraPunishments.UltraPunishments;
import me.TechsCode.UltraPunishments.base.networking.NServer;
import me.TechsCode.UltraPunishments.base.networking.SpigotNetworkManager;
import me.TechsCode.UltraPunishments.storage.types.IndexedPlayer;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;

/**
 * Holds no fields, so each request works only on locals created inside handle.
 */
public class createWarn implements HttpHandler {

    /**
     * Returns 200 on success, 404 for missing fields or unknown players and servers, 400 when
     * anything inside the try throws, and 401 for authentication or plugin failures.
     */
    @Override
    public void handle(HttpExchange he) throws IOException {
        Translator translator = new Translator();
        // Headers.get returns null when no Auth header was sent, which leads to the 401 missingKey
        // branch.
        List<String> Key = he.getRequestHeaders().get("Auth");
        org.json.simple.JSONObject defaultResponse = new org.json.simple.JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        // 500 also serves as a marker meaning no check has failed yet. The guard before newWarning
        // compares against it, so any new error branch must set a different code, or the warning
        // would still be created.
        int responseCode = 500;
        if (Functions.isPluginValid("UltraPunishments")) {
            if (Key != null) {
                Functions functions = new Functions();
                // Only the first value of the Auth header is checked. When CheckAuth fails, the
                // request gets 401 and the body is never read.
                if (functions.CheckAuth(Key.get(0))) {
                    InputStreamReader isr = new InputStreamReader(he.getRequestBody(), StandardCharsets.UTF_8);
                    BufferedReader br = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // readLine strips each line terminator and the loop adds "\n" back, so CRLF
                    // bodies become LF. The trim below then drops the final newline and any
                    // surrounding whitespace.
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    String body = sb.toString();
                    body = body.trim();
                    JsonObject json = Functions.ParseJSONObject(body);
                    // Conversion errors land in the catch below. For example, a target of "abc"
                    // makes UUID.fromString throw IllegalArgumentException, which gives 400 rather
                    // than 404.
                    try {
                        if (json.has("target")) {
                            UUID target = UUID.fromString(json.get("target").getAsString());
                            // The player index is queried twice, once to test isPresent and once
                            // to fetch the player. A UUID that is valid but not indexed gives 404
                            // targetNotFound.
                            if (UltraPunishments.getAPI().getPlayerIndexes().get(target).isPresent()) {
                                IndexedPlayer indexedTarget = UltraPunishments.getAPI().getPlayerIndexes().get(target).get();
                                if (json.has("reason")) {
                                    String reason = json.get("reason").getAsString();
                                    if (json.has("kick")) {
                                        // Omitting "kick" returns 404 missingKick before server or
                                        // issuer are looked at.
                                        boolean kick = json.get("kick").getAsBoolean();
                                        if (json.has("server")) {
                                            String server = json.get("server").getAsString();
                                            NServer nServer = null;
                                            // An empty "server" string skips the lookup. A
                                            // non-empty name must match a server known to the
                                            // network manager. If the network manager is not a
                                            // SpigotNetworkManager, the cast throws and the
                                            // request ends with 400.
                                            if (!server.isEmpty()) {
                                                SpigotNetworkManager manager = (SpigotNetworkManager) UltraPunishments.getAPI().getNetworkManager();
                                                if (manager.getServerFromName(server).isPresent()) {
                                                    nServer = manager.getServerFromName(server).get();
                                                } else {
                                                    // A failed server lookup does not return early, so
                                                    // the issuer check still runs. If that check also
                                                    // fails, its message replaces this one and the code
                                                    // stays 404.
                                                    org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
                                                    obj.put("status", "error");
                                                    obj.put("msg", translator.getSentence("api.upun.serverNotFound"));
                                                    response = obj.toString();
                                                    responseCode = 404;
                                                }
                                            }
                                            IndexedPlayer indexedIssuer = null;
                                            if (json.has("issuer")) {
                                                // The issuer is optional, but when given it must be
                                                // a well-formed UUID of an indexed player. Otherwise
                                                // the result is 404 issuerNotFound, or 400 for a
                                                // malformed UUID.
                                                UUID issuer = UUID.fromString(json.get("issuer").getAsString());
                                                if (UltraPunishments.getAPI().getPlayerIndexes().get(issuer).isPresent()) {
                                                    indexedIssuer = UltraPunishments.getAPI().getPlayerIndexes().get(issuer).get();
                                                } else {
                                                    org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
                                                    obj.put("status", "error");
                                                    obj.put("msg", translator.getSentence("api.upun.issuerNotFound"));
                                                    response = obj.toString();
                                                    responseCode = 404;
                                                }
                                            }
                                            // Only while no check above has answered with an error.
                                            if (responseCode == 500) {
                                                // Reaching this call requires "target", "reason",
                                                // "kick" and "server" to be present and the target to
                                                // be indexed. nServer and indexedIssuer are null
                                                // when not given.
                                                UltraPunishments.getAPI().newWarning(
                                                        indexedTarget,
                                                        indexedIssuer,
                                                        nServer,
                                                        reason,
                                                        kick
                                                );
                                                org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
                                                obj.put("status", "success");
                                                obj.put("msg", translator.getSentence("api.upun.warn.create.success"));
                                                response = obj.toString();
                                                responseCode = 200;
                                                // The success path also writes its sentence to the
                                                // debug output, which the missing-field error
                                                // branches do not do.
                                                Functions.SendDebug(translator.getSentence("api.upun.warn.create.success"));
                                            }
                                        } else {
                                            org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
                                            obj.put("status", "error");
                                            obj.put("msg", translator.getSentence("api.upun.missingServer"));
                                            response = obj.toString();
                                            responseCode = 404;
                                        }
                                    } else {
                                        org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
                                        obj.put("status", "error");
                                        obj.put("msg", translator.getSentence("api.upun.missingKick"));
                                        response = obj.toString();
                                        responseCode = 404;
                                    }
                                } else {
                                    org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
                                    obj.put("status", "error");
                                    obj.put("msg", translator.getSentence("api.upun.missingReason"));
                                    response = obj.toString();
                                    responseCode = 404;
                                }
                            } else {
                                org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
                                obj.put("status", "error");
                                obj.put("msg", translator.getSentence("api.upun.targetNotFound"));
                                response = obj.toString();
                                responseCode = 404;
                            }
                        } else {
                            org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
                            obj.put("status", "error");
                            obj.put("msg", translator.getSentence("api.upun.missingTarget"));
                            response = obj.toString();
                            responseCode = 404;
                        }
                    } catch (Exception e) {
                        // Catches everything thrown after parsing, including exceptions from
                        // newWarning itself. The exception message goes to the debug output, while
                        // the client only receives the generic unknownError sentence.
                        org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
                        obj.put("status", "error");
                        obj.put("msg", translator.getSentence("api.unknownError"));
                        response = obj.toString();
                        responseCode = 400;
                        Functions.SendDebug(e.getMessage());
                    }
                } else {
                    org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
                    obj.put("status", "error");
                    obj.put("msg", translator.getSentence("api.invalidKey"));
                    response = obj.toString();
                    responseCode = 401;
                    Functions.SendDebug(translator.getSentence("api.invalidKey"));
                }
            } else {
                org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
                obj.put("status", "error");
                obj.put("msg", translator.getSentence("api.missingKey"));
                response = obj.toString();
                responseCode = 401;
                Functions.SendDebug(translator.getSentence("api.missingKey"));
            }
        } else {
            // Reached when Functions.isPluginValid("UltraPunishments") returns false. The answer
            // is 401 before the Auth header is examined at all.
            org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
            obj.put("status", "error");
            obj.put("msg", translator.getSentence("api.upun.toOldVersion"));
            response = obj.toString();
            responseCode = 401;
            Functions.SendDebug(translator.getSentence("api.upun.toOldVersion"));
        }
        response = response.trim();
        String encoding = "UTF-8";
        he.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        // The length sent in the headers is the UTF-8 byte count, not response.length().
        // Translated messages with non-ASCII characters therefore match the declared length, since
        // "é" counts as 2 bytes.
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        he.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = he.getResponseBody();
        os.write(bytes);
        // Closing the response body stream ends the exchange for this request.
        os.close();
    }
}
