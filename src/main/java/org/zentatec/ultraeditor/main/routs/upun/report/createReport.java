/*
 * Handles an HTTP request that files a new UltraPunishments report from a JSON body. The request
 * must pass the plugin check and then the check on the first "Auth" header value. It then needs a
 * known "target" UUID and a "server" field, may resolve an "issuer" UUID, and checks the server
 * name against the plugin's network manager. Only when none of those steps has set an error does
 * it build a ReportCreator, add any non-empty evidence and message, and call create. Each outcome
 * is a JSON object with "status" and "msg", held in response and responseCode and sent by the
 * block at the end.
 */
package org.zentatec.ultraeditor.main.routs.upun.report;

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
import me.TechsCode.UltraPunishments.base.networking.SpigotNetworkManager;
import me.TechsCode.UltraPunishments.storage.types.IndexedPlayer;
import me.TechsCode.UltraPunishments.tools.ReportCreator;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

@SuppressWarnings("DuplicatedCode")
public class createReport implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {

        // Translator
        Translator translator = new Translator();

        // Get the request headers
        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        // 500 marks that no outcome has been chosen yet. The issuer lookup can set 404 without
        // stopping the flow, so the server branch tests for 500 before it creates anything.
        int responseCode = 500;

        // The plugin check runs before authentication and answers with HTTP 401, as the upun read
        // routes do.
        if (Functions.isPluginValid("UltraPunishments")) {

            // get returns null when no Auth header is sent. Only the first value is checked.
            if (Key != null) {
                if (!new Functions().CheckAuth(Key.get(0))) {
                    JSONObject obj = new JSONObject();
                    obj.put("status", "error");
                    obj.put("msg", translator.getSentence("api.invalidKey"));
                    response = obj.toString();
                    responseCode = 401;
                    Functions.SendDebug(translator.getSentence("api.invalidKey"));
                } else {

                    // Get POST
                    InputStreamReader isr = new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
                    BufferedReader br = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    // Lines are rejoined with "\n", and the trim removes the last newline and any
                    // surrounding whitespace.
                    String body = sb.toString().trim();

                    // Parse message JSON
                    JsonObject json = Functions.ParseJSONObject(body);

                    // ParseJSONObject runs outside this try, so anything it throws leaves handle
                    // with no reply. Inside the try, a malformed UUID, a value that is not a
                    // string, or a failed cast all end in the 400 reply.
                    try {

                        // Declared without values. Each path that reaches newReport has assigned
                        // both first.
                        IndexedPlayer indexedIssuer;
                        IndexedPlayer indexedTarget;

                        if (json.has("target")) {

                            // UUID.fromString throws IllegalArgumentException on a malformed
                            // string, which the catch turns into 400.
                            UUID target = UUID.fromString(json.get("target").getAsString());

                            // The index is queried twice, once to test for a match and once to
                            // read it. A UUID that was never indexed gives 404.
                            if (UltraPunishments.getAPI().getPlayerIndexes().get(target).isPresent()) {
                                indexedTarget = UltraPunishments.getAPI().getPlayerIndexes().get(target).get();

                                if (json.has("server")) {
                                    String server = json.get("server").getAsString();

                                    if (json.has("issuer")) {

                                        // Assigned up front because the not-found branch assigns
                                        // nothing. Java requires the variable to be definitely
                                        // assigned before newReport reads it.
                                        indexedIssuer = null;

                                        UUID issuer = UUID.fromString(json.get("issuer").getAsString());

                                        if (UltraPunishments.getAPI().getPlayerIndexes().get(issuer).isPresent()) {
                                            indexedIssuer = UltraPunishments.getAPI().getPlayerIndexes().get(issuer).get();
                                        } else {
                                            JSONObject obj = new JSONObject();
                                            obj.put("status", "error");
                                            obj.put("msg", translator.getSentence("api.upun.issuerNotFound"));
                                            response = obj.toString();
                                            responseCode = 404;
                                        }
                                    } else {
                                        // Without an "issuer" field, null is passed to newReport
                                        // as the issuer.
                                        indexedIssuer = null;
                                    }

                                    // The cast throws ClassCastException if the network manager is
                                    // some other type, and the catch answers that with 400.
                                    SpigotNetworkManager manager = (SpigotNetworkManager) UltraPunishments.getAPI().getNetworkManager();

                                    // The name must be known to the manager. It is still passed on
                                    // to newReport as the raw string.
                                    if (!manager.getServerFromName(server).isPresent()) {
                                        JSONObject obj = new JSONObject();
                                        obj.put("status", "error");
                                        obj.put("msg", translator.getSentence("api.upun.serverNotFound"));
                                        response = obj.toString();
                                        responseCode = 404;
                                    } else if (responseCode == 500) {
                                        // Only while no issuer check above has answered with an error.
                                        ReportCreator report = UltraPunishments.getAPI().newReport(indexedTarget, indexedIssuer, server);

                                        // Evidence is one string split on semicolons. "a;b" gives
                                        // two entries, and "a;b;" also gives two because split
                                        // drops trailing empty strings. An empty string skips
                                        // setEvidence entirely.
                                        if (json.has("evidence")) {
                                            String evidence = json.get("evidence").getAsString();

                                            if (!evidence.isEmpty()) {
                                                report.setEvidence(evidence.split(";"));
                                            }
                                        }

                                        // An empty message is skipped rather than set.
                                        if (json.has("message")) {
                                            String message = json.get("message").getAsString();

                                            if (!message.isEmpty()) {
                                                report.setMessage(message);
                                            }
                                        }

                                        // create is called only after both optional setters have
                                        // run on the creator.
                                        report.create();

                                        JSONObject obj = new JSONObject();
                                        obj.put("status", "success");
                                        obj.put("msg", translator.getSentence("api.upun.report.create.success"));
                                        response = obj.toString();
                                        responseCode = 200;

                                        Functions.SendDebug(translator.getSentence("api.upun.report.create.success"));
                                    }
                                } else {
                                    JSONObject obj = new JSONObject();
                                    obj.put("status", "error");
                                    obj.put("msg", translator.getSentence("api.upun.missingServer"));
                                    response = obj.toString();
                                    // A missing "server" field gives 404 even when the target was
                                    // found.
                                    responseCode = 404;
                                }
                            } else {
                                JSONObject obj = new JSONObject();
                                obj.put("status", "error");
                                obj.put("msg", translator.getSentence("api.upun.targetNotFound"));
                                response = obj.toString();
                                responseCode = 404;
                            }
                        } else {
                            JSONObject obj = new JSONObject();
                            obj.put("status", "error");
                            obj.put("msg", translator.getSentence("api.upun.missingTarget"));
                            response = obj.toString();
                            responseCode = 404;
                        }
                    } catch (Exception e) {
                        JSONObject obj = new JSONObject();
                        obj.put("status", "error");
                        obj.put("msg", translator.getSentence("api.unknownError"));
                        response = obj.toString();
                        responseCode = 400;
                        // Only the exception message is logged; the client gets the generic
                        // unknownError sentence.
                        Functions.SendDebug(e.getMessage());
                    }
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

        // The trim comes before encoding, so the length and the written bytes match.
        response = response.trim();


        String encoding = "UTF-8";

        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);

        // The header length is the UTF-8 byte count. Multi-byte characters make it larger than the
        // string length.
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);

        // A positive length means exactly bytes.length body bytes must follow.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        // Closing the body stream completes the exchange.
        os.close();
    }
}
