/*
 * Lists every report from the UltraPunishments API as a JSON array of objects. Before any data is
 * read, the plugin must pass Functions.isPluginValid, an Auth header must be present, and
 * CheckAuth must accept its first value. A failure at any step produces a 401 JSON error with a
 * translated msg. Each report is then mapped to one object, the objects are joined into array
 * text, and the body goes out as UTF-8 with status 200.
 */
package org.zentatec.ultraeditor.main.routs.upun;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.TechsCode.UltraPunishments.UltraPunishments;
import me.TechsCode.UltraPunishments.storage.types.Report;
import me.TechsCode.UltraPunishments.tools.ReportList;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class getReports implements HttpHandler {

    @Override
    public void handle(HttpExchange t) throws IOException {
        Translator translator = new Translator();
        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
            defaultResponse.put("status", "error");
            defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        int responseCode =  500;

        if(Functions.isPluginValid("UltraPunishments")) {
            if ((Key != null)) {
                // Only the first Auth value is passed to CheckAuth.
                if (!new Functions().CheckAuth(Key.get(0))) {
                    JSONObject obj = new JSONObject();
                    obj.put("status", "error");
                    obj.put("msg", translator.getSentence("api.invalidKey"));
                    response = obj.toString();
                    responseCode = 401;
                    Functions.SendDebug(translator.getSentence("api.invalidKey"));
                } else {
                    ReportList reports = UltraPunishments.getAPI().getReports();
                    ArrayList<String> data = new ArrayList<String>();
                    // Each report yields one object, and an absent issuer or target becomes an
                    // empty string so the keys stay the same across objects.
                    for(Report report : reports) {
                        JSONObject obj = new JSONObject();

                        obj.put("key", report.getKey());
                        if(report.getIssuer().get().isPresent()){
                            obj.put("issuer", report.getIssuer().get().get().getUuid().toString());
                        } else {
                            obj.put("issuer", "");
                        }
                        // issuerName is taken from the report directly and written without
                        // checking the issuer lookup.
                        obj.put("issuerName", report.getIssuerName());
                        if(report.getTarget().get().isPresent()){
                            obj.put("target", report.getTarget().get().get().getUuid().toString());
                        } else {
                            obj.put("target", "");
                        }
                        // The target is looked up a second time for its name, so target and
                        // targetName are empty together.
                        if(report.getTarget().get().isPresent()){
                            obj.put("targetName", report.getTarget().get().get().getName());
                        } else {
                            obj.put("targetName", "");
                        }
                        // These values are put as returned, and json-simple writes numbers and
                        // booleans as JSON literals and null as null.
                        obj.put("createdAt", report.getTimeCreated());
                        obj.put("message", report.getMessage());
                        obj.put("server", report.getServer());
                        obj.put("closed", report.isClosed());
                        // Arrays.toString flattens the evidence into one string rather than a
                        // nested JSON array. Entries x and y become "[x, y]", and a null array
                        // becomes "null".
                        obj.put("evidence", Arrays.toString(report.getEvidence()));

                        data.add(obj.toString());
                    }
                    // List.toString joins the object texts with ", " inside brackets, which gives
                    // valid JSON array text, and no reports give [].
                    response = data.toString();
                    responseCode = 200;
                    Functions.SendDebug("Upun > "+translator.getSentence("api.upun.report.gotReports.success"));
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
        // The length passed is the UTF-8 byte count, not the string length.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }

}
