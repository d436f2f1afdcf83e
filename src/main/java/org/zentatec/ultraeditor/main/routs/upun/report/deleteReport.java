/*
 * Handles an HTTP request that removes one UltraPunishments report, chosen by the integer "key" in
 * a JSON body. The request must pass the plugin check and then the check on the first "Auth"
 * header value. The body is then read and parsed, and the first report stored under that key is
 * removed. Each outcome becomes a JSON object with "status" and "msg" in response and
 * responseCode, written by the send block at the end.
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
import me.TechsCode.UltraPunishments.storage.types.Report;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class deleteReport implements HttpHandler {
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
        // Every branch below replaces this code, from 200 on removal to 400, 401 or 404 on
        // failure.
        int responseCode = 500;

        // The plugin check runs before authentication and answers with HTTP 401, as the upun read
        // routes do.
        if (Functions.isPluginValid("UltraPunishments")) {

            // get returns null when the request has no Auth header. When it has several values,
            // only the first is checked.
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

                    // ParseJSONObject is called before this try, so anything it throws leaves
                    // handle without a reply. Inside the try, any exception becomes 400.
                    try {
                        if (json.has("key")) {
                            // getAsInt throws on a value it cannot read as an int, which ends in
                            // the 400 reply.
                            int reportKey = json.get("key").getAsInt();
                            // The reports are queried twice, once to test for a match and once to
                            // take it. Only the first match is removed, even if more share the
                            // key.
                            if (UltraPunishments.getAPI().getReports().key(reportKey).size() != 0) {

                                Report report = UltraPunishments.getAPI().getReports().key(reportKey).get(0);

                                // Removal happens before the reply is built. An exception here is
                                // answered with 400 instead of success.
                                report.remove();

                                JSONObject obj = new JSONObject();
                                obj.put("status", "success");
                                obj.put("msg", translator.getSentence("api.upun.report.delete.success"));
                                response = obj.toString();
                                responseCode = 200;

                                Functions.SendDebug(translator.getSentence("api.upun.report.delete.success"));
                            } else {
                                JSONObject obj = new JSONObject();
                                obj.put("status", "error");
                                // replaceAll matches %reportKey% literally, and the replacement is
                                // only digits and possibly a minus sign, so key 7 puts 7 in the
                                // sentence.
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
                        // Only the exception message reaches the debug output.
                        responseCode = 400;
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

        // The length must be the UTF-8 byte count, not the character count.
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);

        // Headers go out first. A positive length commits the response to exactly bytes.length
        // body bytes.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        // Closing the body stream completes the exchange.
        os.close();
    }
}
