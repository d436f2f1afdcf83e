/*
 * Applies edits from a JSON request body to one UltraEconomy currency. Before the body is read,
 * the request must pass three checks in order: the plugin check, the presence of an Auth header,
 * and Functions.CheckAuth on that header's first value. The currency is chosen by the id field.
 * Each other recognised field that is present is written through its setter and logged with
 * Functions.SendDebug. Every branch only sets response and responseCode, and one block at the end
 * sends them as UTF-8 JSON.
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

import me.TechsCode.UltraEconomy.UltraEconomy;
import me.TechsCode.UltraEconomy.objects.Currency;
import me.TechsCode.base.item.XMaterial;

import org.zentatec.ultraeditor.main.Functions;
import org.json.simple.JSONObject;

public class updateCurrency implements HttpHandler {
    /**
     * Read once from the line.separator system property when the class loads, and shared by all
     * instances.
     */
    protected static String newline = System.getProperty("line.separator");

    @Override
    public void handle(HttpExchange t) throws IOException {
        // This is null when the request has no Auth header. When several Auth headers are sent,
        // only the first value is checked below.
        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        // These placeholders are replaced by every branch that finishes below, before the shared
        // write block sends them.
        int responseCode = 500;
        if (Functions.isPluginValid("UltraEconomy")) {
            if (Key != null) {
                if (new Functions().CheckAuth(Key.get(0))) {
                    // The body is read as UTF-8 one line at a time, with a newline added after
                    // each line. The result is then trimmed, so trailing blank lines or
                    // surrounding spaces never reach the parser.
                    InputStreamReader isr = new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
                    BufferedReader br = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }

                    String body = sb.toString().trim();
                    // Parsing runs before the try below opens, so an exception thrown while
                    // parsing is not turned into the 400 reply.
                    JsonObject json = Functions.ParseJSONObject(body);

                    try {
                        // A body without an id changes nothing and is answered with 404 and
                        // "Missing id".
                        if (json.has("id")) {
                            // Ids sent by the client are 1-based
                            int currencyId = Integer.parseInt(json.get("id").getAsString()) - 1;

                            // An id of "1" selects index 0, the first entry of getCurrencies(). The id
                            // is read as a string and parsed, so both 1 and "1" are accepted. An id
                            // outside the list is answered with 404, one that is not a number with 400.
                            Currency cur = UltraEconomy.getAPI().getCurrencies().get(currencyId);

                            // Fields are optional and are applied one by one in this fixed order.
                            // If a later field throws, for example a startbalance of "abc", the
                            // setters before it have already run, yet the client still gets 400.
                            if (json.has("name")) {
                                String name = json.get("name").getAsString();
                                // The debug message reads the name before setName runs, so it
                                // shows the old name beside the new one.
                                Functions.SendDebug("Uecon > Set currency " + cur.getName() + " name to " + name);
                                // An empty string leaves the stored name as it is instead of
                                // blanking it; desc and icon below follow the same rule.
                                if (name.equals("")) {
                                    name = null;
                                } else {
                                    cur.setName(name);
                                }
                            }

                            if (json.has("desc")) {
                                String desc = json.get("desc").getAsString();
                                Functions.SendDebug("Uecon > Set currency " + cur.getName() + " description to " + desc);
                                if (desc.equals("")) {
                                    desc = null;
                                } else {
                                    cur.setDescription(desc);
                                }
                            }


                            if (json.has("icon")) {
                                String icon = json.get("icon").getAsString();
                                Functions.SendDebug("Uecon > Set currency " + cur.getName() + " icon to " + icon);
                                if (icon.equals("")) {
                                    icon = null;
                                } else {
                                    // The icon string is turned into a material by
                                    // XMaterial.fromNameString before it is stored.
                                    cur.setIcon(XMaterial.fromNameString(icon));
                                }
                            }

                            // Unlike name, desc and icon, the two format fields have no empty
                            // check, so an empty string is passed on to the setter.
                            if (json.has("pluralformat")) {
                                String pluralformat = json.get("pluralformat").getAsString();
                                Functions.SendDebug("Uecon > Set currency " + cur.getName() + " pluralformat to " + pluralformat);
                                cur.getFormat().setPluralFormat(pluralformat);
                            }

                            if (json.has("singularformat")) {
                                String singularformat = json.get("singularformat").getAsString();
                                Functions.SendDebug("Uecon > Set currency " + cur.getName() + " singularformat to " + singularformat);
                                cur.getFormat().setSingularFormat(singularformat);
                            }

                            if (json.has("startbalance")) {
                                // The value must be a whole number. For example, "10.5" throws
                                // NumberFormatException, answered with 400.
                                int startbalance = Integer.parseInt(json.get("startbalance").getAsString());
                                Functions.SendDebug("Uecon > Set currency " + cur.getName() + " startbalance to " + startbalance);
                                cur.setStartBalance(startbalance);
                            }

                            if (json.has("payable")) {
                                // Gson's getAsBoolean supplies the value, which is unboxed when it
                                // is handed to setPayable; tradable and withdrawable work the same
                                // way.
                                Boolean payable = json.get("payable").getAsBoolean();
                                Functions.SendDebug("Uecon > Set currency " + cur.getName() + " payable to " + payable);
                                cur.setPayable(payable);
                            }

                            if (json.has("tradable")) {
                                Boolean tradable = json.get("tradable").getAsBoolean();
                                Functions.SendDebug("Uecon > Set currency " + cur.getName() + " tradable to " + tradable);
                                cur.setTradable(tradable);
                            }

                            if (json.has("withdrawable")) {
                                Boolean withdrawable = json.get("withdrawable").getAsBoolean();
                                Functions.SendDebug("Uecon > Set currency " + cur.getName() + " withdrawable to " + withdrawable);
                                cur.setWithdrawable(withdrawable);
                            }

                            // This is reached only when every present field was applied without an
                            // exception.
                            JSONObject obj = new JSONObject();
                            obj.put("status", "succes");
                            obj.put("msg", "Currency updated");
                            response = obj.toString();
                            responseCode = 200;
                            Functions.SendDebug("Uecon > Currency updated");
                        } else {
                            JSONObject obj = new JSONObject();
                            obj.put("status", "error");
                            obj.put("msg", "Missing id");
                            response = obj.toString();
                            responseCode = 404;
                            Functions.SendDebug("Missing id");
                        }
                    } catch (IndexOutOfBoundsException e) {
                        JSONObject obj = new JSONObject();
                        obj.put("status", "error");
                        obj.put("msg", "Currency not found");
                        response = obj.toString();
                        responseCode = 404;
                        Functions.SendDebug("Currency not found");
                    } catch (Exception e) {
                        JSONObject obj = new JSONObject();
                        obj.put("status", "error");
                        obj.put("msg", "Got unknown error. Turn on debug for more info");
                        response = obj.toString();
                        responseCode = 400;
                        Functions.SendDebug(e.getMessage());
                    }
                } else {
                    // The header is present, but its first value fails CheckAuth.
                    JSONObject obj = new JSONObject();
                    obj.put("status", "error");
                    obj.put("msg", "Invalid auth key");
                    response = obj.toString();
                    responseCode = 401;
                    Functions.SendDebug("Invalid Auth Key");
                }
            } else {
                // No Auth header was sent at all, so the reply is 401.
                JSONObject obj = new JSONObject();
                obj.put("status", "error");
                obj.put("msg", "Provide a Auth Key using a header called Auth");
                response = obj.toString();
                responseCode = 401;
                Functions.SendDebug("provide a Auth Key using a header called Auth");
            }
        } else {
            JSONObject obj = new JSONObject();
            obj.put("status", "error");
            obj.put("msg", "Ultra Economy version 1.3.0 or geater is not installed");
            response = obj.toString();
            // When isPluginValid rejects UltraEconomy, the error body is sent with HTTP 200.
            // Clients must therefore read the status field rather than rely on the code.
            responseCode = 200;
            Functions.SendDebug("Ultra Economy version 1.3.0 or geater is not installed");
        }

        response = response.trim();
        String encoding = "UTF-8";
        // Headers must be set before sendResponseHeaders, because that call sends them.
        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the character count. For example, a message
        // containing "é" counts that letter as 2 bytes.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        // Closing the body stream completes the exchange.
        os.close();
    }
}
