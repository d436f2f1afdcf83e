/*
 * Sets one account's bank or hand balance in a named currency to an amount given in a JSON body
 * with the fields id, money, currency and place. The control flow matches the removal endpoint:
 * plugin check, Auth header, auth key, then each field is checked and parsed in turn, and the
 * first problem decides the reply. Exceptions while handling the fields are caught and answered
 * with 400 and a generic message, with the detail sent to debug output. The single JSON reply is
 * written as UTF-8 at the end.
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
import java.util.List;
import java.util.UUID;

import me.TechsCode.UltraEconomy.UltraEconomy;
import me.TechsCode.UltraEconomy.objects.Account;
import me.TechsCode.UltraEconomy.objects.Currency;

import org.zentatec.ultraeditor.main.Functions;
import org.json.simple.JSONObject;

import static org.zentatec.ultraeditor.main.Functions.ParseJSONObject;
import static org.zentatec.ultraeditor.main.Functions.SendDebug;
import static org.zentatec.ultraeditor.main.Functions.isPluginValid;

public class setMoney implements HttpHandler {
    protected static String newline = System.getProperty("line.separator");
    @Override
    public void handle(HttpExchange t) throws IOException {
        // This is null when the request has no Auth header, which the null check turns into a 401.
        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        int responseCode = 500;

        if(isPluginValid("UltraEconomy")) {
             if(Key != null) {
                 // Only the first Auth value is tested. Failing it returns 401 before the body is
                 // read or any balance is touched.
                 if(!new Functions().CheckAuth(Key.get(0))) {
                     JSONObject obj = new JSONObject();
                     obj.put("status", "error");
                     obj.put("msg", "Invalid auth key");
                     response = obj.toString();
                     responseCode = 401;

                     SendDebug("Invalid Auth Key");
                 } else {
                     // The body is read only after authentication. Each line gets its newline
                     // back, since readLine removes it, and trim drops the final one.
                     InputStreamReader isr =  new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
                     BufferedReader br = new BufferedReader(isr);
                     StringBuilder sb = new StringBuilder();
                     String line;
                     while ((line = br.readLine()) != null) {
                         sb.append(line).append("\n");
                     }
                     String body = sb.toString().trim();

                     // This call sits outside the try, so anything it throws does not reach the
                     // 400 handler below.
                     JsonObject json = ParseJSONObject(body);
                     // Inside this block, any exception, from parsing a field to the balance
                     // update itself, is answered with 400 rather than escaping the handler.
                     try {
                         // The order of checks matters: id is parsed first, so a body with a
                         // malformed id and no money fails with 400 rather than with the
                         // missing-field reply.
                         if(json.has("id")) {
                             // A malformed id makes UUID.fromString throw IllegalArgumentException,
                             // which the catch below answers with 400.
                             UUID uid = UUID.fromString(json.get("id").getAsString());

                             if(json.has("money")) {
                                 // Both JSON numbers and numeric strings are accepted. Anything else
                                 // throws NumberFormatException, which the catch below answers with 400.
                                 Double money = Double.parseDouble(json.get("money").getAsString());

                                 if(json.has("currency")) {
                                     // The currency is found by its display name through the name
                                     // lookup, not by its key.
                                     String currencyname = json.get("currency").getAsString();
                                     if(json.has("place")) {
                                         // The comparison below is case-sensitive: only bank and
                                         // hand match, and anything else, such as "HAND", gets
                                         // Invalid place.
                                         String place = json.get("place").getAsString();

                                         // Both lookups run before either result is checked. The
                                         // account is checked first, so an unknown id is reported
                                         // even when the currency is also unknown.
                                         Account account = UltraEconomy.getAPI().getAccounts().uuid(uid).orElse(null);
                                         Currency currency = UltraEconomy.getAPI().getCurrencies().name(currencyname).orElse(null);
                                         if(account == null) {
                                             JSONObject obj = new JSONObject();
                                             obj.put("status", "error");
                                             obj.put("msg", "Account not found");
                                             response = obj.toString();
                                             responseCode = 404;
                                             SendDebug("Account not found");
                                         } else if(currency == null) {
                                             JSONObject obj = new JSONObject();
                                             obj.put("status", "error");
                                             obj.put("msg", "Currency not found");
                                             response = obj.toString();
                                             responseCode = 404;
                                             SendDebug("Currency not found");
                                         } else if(place.equals("bank")) {
                                             // The amount goes to setBank, and the hand branch below
                                             // uses setHand.
                                             account.getBalance(currency).setBank(money);
                                             JSONObject obj = new JSONObject();
                                             obj.put("status", "succes");
                                             obj.put("msg", "Money set in bank");
                                             response = obj.toString();
                                             responseCode = 200;
                                             SendDebug("Uecon > Money set");
                                         } else if(place.equals("hand")) {
                                             // The parsed amount is passed to setHand unchanged,
                                             // with no sign or range check here. For example,
                                             // {"money":"12.5","place":"hand"} calls
                                             // setHand(12.5).
                                             account.getBalance(currency).setHand(money);
                                             JSONObject obj = new JSONObject();
                                             obj.put("status", "succes");
                                             obj.put("msg", "Money set in hand");
                                             response = obj.toString();
                                             responseCode = 200;
                                             SendDebug("Uecon > Money set");
                                         } else {
                                             JSONObject obj = new JSONObject();
                                             obj.put("status", "error");
                                             obj.put("msg", "Invalid place");
                                             response = obj.toString();
                                             // Any other place value gets 404 and leaves the
                                             // balance unchanged.
                                             responseCode = 404;
                                             SendDebug("Invalid place");
                                         }
                                     } else {
                                         JSONObject obj = new JSONObject();
                                         obj.put("status", "error");
                                         obj.put("msg", "Missing place");
                                         response = obj.toString();
                                         // Without a place, the method returns before any lookup.
                                         responseCode = 404;
                                         SendDebug("Missing place");
                                     }


                                 } else {
                                     JSONObject obj = new JSONObject();
                                     obj.put("status", "error");
                                     obj.put("msg", "Missing currency");
                                     response = obj.toString();
                                     // This is reported only after id and money have parsed
                                     // successfully.
                                     responseCode = 404;

                                     SendDebug("Missing currency");
                                 }

                             } else {
                                 JSONObject obj = new JSONObject();
                                 obj.put("status", "error");
                                 obj.put("msg", "Missing issuer");
                                 response = obj.toString();
                                 // This branch is reached when id is present and valid but the
                                 // money key is missing.
                                 responseCode = 404;

                                 SendDebug("Missing issuer");
                             }
                         } else {
                             JSONObject obj = new JSONObject();
                             obj.put("status", "error");
                             obj.put("msg", "Missing id");
                             response = obj.toString();
                             // A body without an id is rejected before any other field is read.
                             responseCode = 404;

                             SendDebug("Missing id");
                         }
                     } catch (Exception e) {
                         JSONObject obj = new JSONObject();
                         obj.put("status", "error");
                         obj.put("msg", "Got unknown error. Turn on debug for more info");
                         response = obj.toString();
                         responseCode = 400;
                         // The client only ever sees the generic message; the exception text goes
                         // to SendDebug.
                         SendDebug(e.getMessage());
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
            // A missing plugin answers with HTTP 200, and the failure shows only in the body's
            // status field.
            responseCode = 200;
            SendDebug("Ultra Economy version 1.3.0 or geater is not installed");
        }

        response = response.trim();
        String encoding = "UTF-8";
        t.getResponseHeaders().set("Content-Type", "application/json; charset="+encoding);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // The length declared here is the UTF-8 byte count, so it equals the number of bytes
        // written below.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        // Closing the response body ends the exchange.
        os.close();
    }
}
