/*
 * Handles an HTTP request that edits one UltraPunishments report, selected by the integer "key" in
 * a JSON body. The request must pass the plugin check and then the check on the first "Auth"
 * header value. It then applies whichever of "closed", "message", "evidence" and "server" are
 * present, in that order, directly to the report found. A server name is stored only if the
 * plugin's network manager knows it, and an empty name clears the server. The reply is a JSON
 * object with "status" and "msg", held in response and responseCode and written once at the end.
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

import me.TechsCode.UltraPunishments.UltraPunishments;
import me.TechsCode.UltraPunishments.base.networking.SpigotNetworkManager;
import me.TechsCode.UltraPunishments.storage.types.Report;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

@SuppressWarnings("DuplicatedCode")
public class updateReport implements HttpHandler {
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
        // 500 marks that no outcome has been chosen yet. Only the server step can change it before
        // the final success test.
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
                    // Lines are rejoined with "\n", and the trim drops the last newline and any
                    // surrounding whitespace.
                    String body = sb.toString().trim();

                    // Parse message JSON
                    JsonObject json = Functions.ParseJSONObject(body);

                    // ParseJSONObject runs before this try, so anything it throws leaves handle
                    // with no reply. Inside the try, any exception becomes 400, and setters that
                    // already ran on the report stay applied.
                    try {

                        if (json.has("key")) {
                            int reportKey = json.get("key").getAsInt();
                            // The reports are queried twice, once to test for a match and once to
                            // take it. Only the first report with the key is edited.
                            if (UltraPunishments.getAPI().getReports().key(reportKey).size() != 0) {

                                Report report = UltraPunishments.getAPI().getReports().key(reportKey).get(0);

                                if (json.has("closed")) {
                                    // getAsBoolean throws on a value it cannot read. Because this
                                    // is the first setter, such a value leaves the report
                                    // unchanged and ends in 400.
                                    Boolean closed = json.get("closed").getAsBoolean();
                                    report.setClosed(closed);
                                }

                                if (json.has("message")) {
                                    String message = json.get("message").getAsString();
                                    // An empty message is stored as is, unlike in the report
                                    // creation handler, which skips it.
                                    report.setMessage(message);
                                }

                                if (json.has("evidence")) {
                                    // Split on semicolons, "a;b" gives two entries. An empty
                                    // string gives one empty entry, because "".split(";") returns
                                    // [""].
                                    String[] evidence = json.get("evidence").getAsString().split(";");
                                    report.setEvidence(evidence);
                                }

                                // This step runs last, so closed, message and evidence are already
                                // set on the report when an unknown server answers 404.
                                if (json.has("server")) {
                                    String server = json.get("server").getAsString();

                                    // An empty string skips the lookup and clears the server with
                                    // null.
                                    if (!server.isEmpty()) {
                                        // The cast throws ClassCastException if the network
                                        // manager is another type, which the catch answers with
                                        // 400.
                                        SpigotNetworkManager manager = (SpigotNetworkManager) UltraPunishments.getAPI().getNetworkManager();
                                        if (manager.getServerFromName(server).isPresent()) {
                                            report.setServer(server);
                                        } else {
                                            JSONObject obj = new JSONObject();
                                            obj.put("status", "error");
                                            obj.put("msg", translator.getSentence("api.upun.serverNotFound"));
                                            response = obj.toString();
                                            responseCode = 404;
                                        }
                                    } else {
                                        //noinspection DataFlowIssue
                                        report.setServer(null);
                                    }
                                }

                                // Only while no check above has answered with an error.
                                if (responseCode == 500) {
                                    JSONObject obj = new JSONObject();
                                    obj.put("status", "success");
                                    obj.put("msg", translator.getSentence("api.upun.report.update.success"));
                                    response = obj.toString();
                                    responseCode = 200;

                                    Functions.SendDebug(translator.getSentence("api.upun.report.update.success"));
                                }
                            } else {
                                JSONObject obj = new JSONObject();
                                obj.put("status", "error");
                                // replaceAll matches %reportKey% literally, and key 7 puts 7 in
                                // its place.
                                obj.put("msg", translator.getSentence("api.upun.report.doesNotExist").replaceAll("%reportKey%", String.valueOf(reportKey)));
                                response = obj.toString();
                                responseCode = 404;
                            }

                        } else {
                            JSONObject obj = new JSONObject();
                            obj.put("status", "error");
                            obj.put("msg", translator.getSentence("api.upun.report.missingKey"));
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

        response = response.trim();


        String encoding = "UTF-8";

        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);

        // The length must be the UTF-8 byte count, since multi-byte characters make it larger than
        // the string length.
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);

        // A positive length means exactly bytes.length body bytes must follow the headers.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        // Closing the body stream completes the exchange.
        os.close();
    }
}
