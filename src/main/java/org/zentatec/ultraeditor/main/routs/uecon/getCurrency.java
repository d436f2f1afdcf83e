/*
 * Looks up one UltraEconomy currency by the name given in a JSON request body and returns its
 * settings. The checks run in a fixed order: plugin usable, Auth header present, key accepted by
 * Functions.CheckAuth, body has a name, and a currency with that name exists. The first check that
 * fails decides the error reply and its code. A match is returned as a one-element JSON array.
 * Every branch ends in the same UTF-8 write at the bottom.
 */
package org.zentatec.ultraeditor.main.routs.uecon;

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
import java.util.Optional;

import me.TechsCode.UltraEconomy.UltraEconomy;
import me.TechsCode.UltraEconomy.objects.Currency;

import org.zentatec.ultraeditor.main.Functions;
import org.json.simple.JSONObject;

import static org.zentatec.ultraeditor.main.Functions.ParseJSONObject;
import static org.zentatec.ultraeditor.main.Functions.SendDebug;
import static org.zentatec.ultraeditor.main.Functions.isPluginValid;

public class getCurrency implements HttpHandler {
    protected static String newline = System.getProperty("line.separator");
    @Override
    public void handle(HttpExchange t) throws IOException {
        // This is null with no Auth header, which gives a 401; with several values, only the first
        // is checked.
        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        int responseCode = 500;

        if(isPluginValid("UltraEconomy")) {
             if(Key != null) {
                 if(!new Functions().CheckAuth(Key.get(0))) {
                     JSONObject obj = new JSONObject();
                     obj.put("status", "error");
                     obj.put("msg", "Invalid auth key");
                     response = obj.toString();
                     responseCode = 401;
                     SendDebug("Invalid Auth Key");
                 } else {
                     // The body is read only after authentication succeeds. readLine drops line
                     // breaks, so each one is re-added as a newline and the final one is trimmed
                     // away before parsing.
                     InputStreamReader isr =  new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
                     BufferedReader br = new BufferedReader(isr);
                     StringBuilder sb = new StringBuilder();
                     String line;
                     while ((line = br.readLine()) != null) {
                         sb.append(line).append("\n");
                     }
                     String body = sb.toString().trim();
                     // Nothing here is inside a try. Anything thrown by ParseJSONObject,
                     // getAsString or the lookup leaves handle before the reply code at the end
                     // runs.
                     JsonObject json = ParseJSONObject(body);
                     // The expected body looks like {"name":"Coins"}; any other keys are ignored.
                     if(json.has("name")) {
                         // getAsString also accepts a JSON number, so {"name":5} looks up the name
                         // 5.
                         String currencyname = json.get("name").getAsString();
                         Optional<Currency> found = UltraEconomy.getAPI().getCurrencies().name(currencyname);
                         if(found.isPresent()) {
                             Currency c = found.get();
                             // Even a single match is wrapped in a one-element list, so success
                             // returns [{...}] while every error returns a bare object.
                             ArrayList<String> data = new ArrayList<String>();
                             JSONObject obj = new JSONObject();
                             // Unlike the currency list endpoint, the key field is not included
                             // here.
                             obj.put("name", c.getName());
                             obj.put("desc", c.getDescription());
                             obj.put("startBal", c.getStartBalance());
                             obj.put("isPayable", c.getIsPayable());
                             obj.put("isWithdrawable", c.getIsWithdrawable());
                             obj.put("isTradable", c.getIsTradable());
                             obj.put("icon", c.getIcon().toString());
                             data.add(obj.toString());
                             response = data.toString();
                             responseCode = 200;
                             SendDebug("Uecon > Got Currency");
                         } else {
                             JSONObject obj = new JSONObject();
                             obj.put("status", "error");
                             obj.put("msg", "Currency not found");
                             response = obj.toString();
                             // An unknown name gives 404 with a JSON error object.
                             responseCode = 404;
                             SendDebug("Currency not found");
                         }
                     } else {
                         JSONObject obj = new JSONObject();
                         obj.put("status", "error");
                         obj.put("msg", "Missing name");
                         response = obj.toString();
                         // A body without a name key also gets 404.
                         responseCode = 404;
                         SendDebug("Missing name");
                     }
                 }
             } else {
                 JSONObject obj = new JSONObject();
                 obj.put("status", "error");
                 obj.put("msg", "Provide a Auth Key using a header called Auth");
                 response = obj.toString();
                 responseCode = 401;
                 SendDebug("provide a Auth Key using a header called Auth");
             }
        } else {
            JSONObject obj = new JSONObject();
            obj.put("status", "error");
            obj.put("msg", "Ultra Economy version 1.3.0 or geater is not installed");
            response = obj.toString();
            // With the plugin missing, the reply is HTTP 200 carrying an error body.
            responseCode = 200;
            SendDebug("Ultra Economy version 1.3.0 or geater is not installed");
        }

        response = response.trim();
        String encoding = "UTF-8";
        t.getResponseHeaders().set("Content-Type", "application/json; charset="+encoding);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // The byte length, not the string length, is declared, so the Content-Length matches the
        // UTF-8 bytes written.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
