/*
 * Answers an HTTP request with the settings of every UltraEconomy currency as a JSON array. The
 * same three checks run first as in the other endpoints: plugin usable, Auth header present, first
 * Auth value accepted by Functions.CheckAuth. Any failed check replies with a single error object
 * instead. The chosen body is written once at the end as UTF-8 JSON with its byte length.
 */
package org.zentatec.ultraeditor.main.routs.uecon;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import me.TechsCode.UltraEconomy.UltraEconomy;
import me.TechsCode.UltraEconomy.objects.Currency;

import org.zentatec.ultraeditor.main.Functions;
import org.json.simple.JSONObject;

import static org.zentatec.ultraeditor.main.Functions.SendDebug;
import static org.zentatec.ultraeditor.main.Functions.isPluginValid;

public class getCurrencies implements HttpHandler {
    protected static String newline = System.getProperty("line.separator");
    @Override
    public void handle(HttpExchange t) throws IOException {
        // This is null when the request has no Auth header, which leads to the 401 branch. Only
        // element 0 is passed to CheckAuth.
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
                     ArrayList<String> data = new ArrayList<String>();
                     // One object is built and serialized per configured currency. When no
                     // currencies exist, the reply is [].
                     for(Currency c : UltraEconomy.getAPI().getCurrencies()) {
                         JSONObject obj = new JSONObject();
                         // Both the key and the display name are sent; the account endpoint keys
                         // its balance maps by the name, not the key.
                         obj.put("key", c.getKey());
                         obj.put("name", c.getName());
                         obj.put("desc", c.getDescription());
                         obj.put("startBal", c.getStartBalance());
                         obj.put("isPayable", c.getIsPayable());
                         obj.put("isWithdrawable", c.getIsWithdrawable());
                         obj.put("isTradable", c.getIsTradable());
                         // The icon is sent as its toString text, not as nested JSON.
                         obj.put("icon", c.getIcon().toString());
                         data.add(obj.toString());
                     }
                     // ArrayList.toString wraps the serialized objects as [obj1, obj2], which
                     // reads as a JSON array.
                     response = data.toString();
                     responseCode = 200;
                     SendDebug("Uecon > Got Currencies");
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
            // A missing plugin still answers with HTTP 200, and the error is signalled only by the
            // status field in the body.
            responseCode = 200;
            SendDebug("Ultra Economy version 1.3.0 or geater is not installed");
        }

        response = response.trim();
        String encoding = "UTF-8";
        t.getResponseHeaders().set("Content-Type", "application/json; charset="+encoding);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // The UTF-8 byte count is sent as the length, so multi-byte characters in names or
        // descriptions are counted correctly.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
