/*
 * Answers an HTTP request with every UltraEconomy account as JSON, after three checks in order:
 * the plugin is usable, an Auth header is present, and its first value passes Functions.CheckAuth.
 * Each failed check gives a single error object with its own status code. Success gives an array
 * with one object per account, holding its uuid, name and three balance maps keyed by currency
 * name. Whichever branch runs, the body is written once at the end as UTF-8 JSON with an exact
 * byte length.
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
import me.TechsCode.UltraEconomy.objects.Account;
import me.TechsCode.UltraEconomy.objects.Currency;

import org.zentatec.ultraeditor.main.Functions;
import org.json.simple.JSONObject;

import static org.zentatec.ultraeditor.main.Functions.SendDebug;
import static org.zentatec.ultraeditor.main.Functions.isPluginValid;

public class getAccounts implements HttpHandler {
    protected static String newline = System.getProperty("line.separator");
    @Override
    public void handle(HttpExchange t) throws IOException {
        // The header lookup returns null when no Auth header was sent, and the null check below
        // turns that into a 401. When several Auth values are sent, only the first one is checked.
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
                     // Each account becomes one serialized JSON string in data. With no accounts
                     // the loop adds nothing and the reply is the empty array [].
                     for(Account account : UltraEconomy.getAPI().getAccounts()) {
                         JSONObject obj = new JSONObject();
                         obj.put("uuid", account.getUuid().toString());
                         obj.put("name", account.getName());
                         JSONObject startBalance = new JSONObject();
                         JSONObject balanceBank = new JSONObject();
                         JSONObject balanceHand = new JSONObject();
                         // Every currency is written into all three maps under its name. With
                         // currencies Coins and Gems, each account gets startBalance, balanceBank
                         // and balanceHand objects that each have those two keys. Two currencies
                         // with the same name would leave only the later one's values.
                         for(Currency c : UltraEconomy.getAPI().getCurrencies()) {
                             startBalance.put(c.getName(), account.getStartBalance(c));
                             balanceBank.put(c.getName(), account.getBalance(c).getOnBank());
                             balanceHand.put(c.getName(),account.getBalance(c).getOnHand());
                         }

                         obj.put("startBalance", startBalance);
                         obj.put("balanceBank", balanceBank);
                         obj.put("balanceHand", balanceHand);
                         data.add(obj.toString());
                     }
                     // List.toString joins the already-serialized objects as [a, b]. That is valid
                     // JSON array text because each element is itself a JSON object string.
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
            // When the plugin is missing or unusable, the reply uses HTTP 200 with an error body,
            // so the status field in the body is what tells a caller it failed.
            responseCode = 200;
            SendDebug("Ultra Economy version 1.3.0 or geater is not installed");
        }

        response = response.trim();
        String encoding = "UTF-8";
        t.getResponseHeaders().set("Content-Type", "application/json; charset="+encoding);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the character count, so a name containing é adds
        // two to it. The length is never zero, because every body here is at least [] or a JSON
        // object, so the server sends a fixed-length body.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        // Closing the response stream completes the exchange; nothing is written after it.
        os.write(bytes);
        os.close();
    }
}
