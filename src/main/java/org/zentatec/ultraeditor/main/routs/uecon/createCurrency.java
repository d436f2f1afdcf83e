/*
 * Handles an HTTP request that creates or edits a currency in the UltraEconomy plugin and answers
 * with a JSON status object. The request must pass three gates in order: the plugin must be
 * present, an Auth header must exist, and its first value must pass Functions.CheckAuth. Only then
 * is the body parsed as JSON. The currency is looked up by its "name" field or started fresh, each
 * optional field present in the body is applied to it, and the result is handed to the plugin's
 * currency list. Every path ends in the same tail, which encodes the chosen message and status
 * code as UTF-8 and sends them.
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

public class createCurrency implements HttpHandler {
    static protected String newline = System.getProperty("line.separator");

    public void handle(HttpExchange t) throws IOException {
    	
		//Get auth key headers
		List<String> Key = t.getRequestHeaders().get("Auth");
    	
        // Set a default error response
        JSONObject defaultResponse = new JSONObject();
        // Placeholder reply and 500 code; every branch below replaces both before the shared send
        // at the end.
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        int responseCode = 500;
		
        // The plugin check comes before the Auth check, so with UltraEconomy absent even a request
        // without a key gets the not-installed message.
        if(Functions.isPluginValid("UltraEconomy")) {
        	  //Check if Auth key has been set
            if(Key != null) {

                //Check if the key is valid
                if(!new Functions().CheckAuth(Key.get(0))) {
                	
                	//Return invalid key error reply to client
        			JSONObject obj = new JSONObject();
        			// Only the first value of the Auth header was checked above; a wrong key ends
        			// here with 401 and the body is never read.
        			obj.put("status", "error");
        			obj.put("msg", "Invalid auth key");
                    response = obj.toString();
                    responseCode = 401;
                    
                    //Send message to debugger
                    Functions.SendDebug("Invalid Auth Key");
                }
                else
                {	
                		//Get the body from the request
                    	InputStreamReader isr =  new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
                        // The body is read outside the try below, so an IOException while reading
                        // leaves handle through its throws clause instead of becoming a 400 reply.
                        BufferedReader br = new BufferedReader(isr);
                        StringBuilder sb = new StringBuilder();
                        String line;
                        // readLine drops each line terminator and the loop appends a newline
                        // instead, so a body sent as "{\r\n}\r\n" becomes "{\n}\n" and then "{\n}"
                        // after the trim below.
                        while ((line = br.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
    		            String body = sb.toString().trim();
    		            
    		            //Parse body in a JSON object
    		            JsonObject json = Functions.ParseJSONObject(body);
    		            
    		            // Any exception while applying the fields, such as a bad number or a value
    		            // Gson cannot turn into a string, becomes a 400 reply; fields set on cur
    		            // before the failure stay set, but the add call below is skipped.
    		            try {
        		            //If set get content else return with error.
        		            if(json.has("name")) {
        		            	//Look up the currency by name
        		                String currencyname = json.get("name").getAsString();
    		            	
        		            	// name() returns an Optional; a name that no currency has starts a new one.
        		            	Currency cur = UltraEconomy.getAPI().getCurrencies().name(currencyname).orElseGet(Currency::new);
        		            	// For a found currency this writes back the same name; for a new
        		            	// one it gives the blank Currency its name.
        		            	cur.setName(currencyname);
                            
            		            if(json.has("desc"))
            		            {
            		            	String desc = json.get("desc").getAsString();
            		            	// The debug line is sent before the empty check, so it also
            		            	// reports an empty description.
            		            	Functions.SendDebug("Uecon > Set currency "+cur.getName()+" description to "+desc);
        		            	
            		            	// An empty desc leaves the currency's description as it was;
            		            	// clearing the local variable does not touch cur.
            		            	if(desc.equals("")) {
            		            		desc = null;
            		            	}else {
            		            		cur.setDescription(desc);
            		            	}
            		            }
        		            
            		            if(json.has("icon"))
            		            {
            		            	String icon = json.get("icon").getAsString();
            		            	Functions.SendDebug("Uecon > Set currency "+cur.getName()+" icon to "+icon);
        		            	
            		            	// As with desc, an empty icon leaves the current icon in
            		            	// place.
            		            	if(icon.equals("")) {
            		            		icon = null;
            		            	}else {
            		            		cur.setIcon(XMaterial.fromNameString(icon));
            		            	}
            		            }
        		            
            		            if(json.has("pluralformat"))
            		            {
            		            	String pluralformat = json.get("pluralformat").getAsString();
            		            	Functions.SendDebug("Uecon > Set currency "+cur.getName()+" pluralformat to "+pluralformat);
        		            	
            		            	// The plural and singular formats are passed through as sent,
            		            	// empty strings included, unlike desc and icon.
            		            	cur.getFormat().setPluralFormat(pluralformat);
            		            }
        		            
            		            if(json.has("singularformat"))
            		            {
            		            	String singularformat = json.get("singularformat").getAsString();
            		            	Functions.SendDebug("Uecon > Set currency "+cur.getName()+" singularformat to "+singularformat);
        		            	
            		            	cur.getFormat().setSingularFormat(singularformat);
            		            }
        		            
            		            if(json.has("startbalance"))
            		            {
            		            	// Parsed with Integer.parseInt: "100" works, but "100.5" or
            		            	// anything above 2147483647 throws NumberFormatException, which
            		            	// the catch below answers with 400.
            		            	int startbalance = Integer.parseInt(json.get("startbalance").getAsString());
            		            	Functions.SendDebug("Uecon > Set currency "+cur.getName()+" startbalance to "+startbalance);
        		            	
            		            	cur.setStartBalance(startbalance);
            		            }
        		            
            		            if(json.has("payable"))
            		            {
            		            	// Each of the three flags below is set only when its key is
            		            	// present; otherwise cur keeps whatever value it already had.
            		            	Boolean payable = json.get("payable").getAsBoolean();
            		            	Functions.SendDebug("Uecon > Set currency "+cur.getName()+" payable to "+payable);
        		            	
            		            	cur.setPayable(payable);
            		            }
        		            
            		            if(json.has("tradable"))
            		            {
            		            	Boolean tradable = json.get("tradable").getAsBoolean();
            		            	Functions.SendDebug("Uecon > Set currency "+cur.getName()+" tradable to "+tradable);
        		            	
            		            	cur.setTradable(tradable);
            		            }
        		            
            		            if(json.has("withdrawable"))
            		            {
            		            	Boolean withdrawable = json.get("withdrawable").getAsBoolean();
            		            	Functions.SendDebug("Uecon > Set currency "+cur.getName()+" withdrawable to "+withdrawable);
        		            	
            		            	cur.setWithdrawable(withdrawable);
            		            }
    		            	
        		            	// add runs for both found and newly made currencies, and only
        		            	// after every field above was applied without an exception.
        		            	UltraEconomy.getAPI().getCurrencies().add(cur);
    		            	
    		            	
        		    			JSONObject obj = new JSONObject();
        		            	obj.put("status", "succes");
        		    		obj.put("msg", "Currency created");
        		            response = obj.toString();
        		            responseCode = 200;
        		            Functions.SendDebug("Uecon > Currency created");
                            
                            }else {
                            	//Set return to missing name
                	    		JSONObject obj = new JSONObject();
                	    		obj.put("status", "error");
                	    		obj.put("msg", "Missing name");
                                response = obj.toString();
                                responseCode = 404;
                                // Without a name nothing is looked up or created.
                                Functions.SendDebug("Missing name");    
            		        }
    		            } catch (Exception e) {
    		                JSONObject obj = new JSONObject();
    		                obj.put("status", "error");
    		                obj.put("msg", "Got unknown error. Turn on debug for more info");
    		                response = obj.toString();
    		                responseCode = 400;
    		                Functions.SendDebug(e.getMessage());
    		            }
                }
        		}else {
        			//Return missing key error reply to client
        			JSONObject obj = new JSONObject();
        			obj.put("status", "error");
        			obj.put("msg", "Provide a Auth Key using a header called Auth");
                    response = obj.toString();
                    // A missing header gets the same 401 code as an invalid key; the message tells
                    // the client which header to send.
                    responseCode = 401;
                    Functions.SendDebug("provide a Auth Key using a header called Auth");
        		}
        }else {
			//Return plugin not installed reply to client
			JSONObject obj = new JSONObject();
			obj.put("status", "error");
			obj.put("msg", "Ultra Economy version 1.3.0 or geater is not installed");
            response = obj.toString();
            // This reply carries status "error" but HTTP 200, so a client has to read the status
            // field rather than the code to see the failure.
            responseCode = 200;
            
            //Send trough program flow to debugger
            Functions.SendDebug("Ultra Economy version 1.3.0 or geater is not installed");
		}
		
        response = response.trim();
		String encoding = "UTF-8";

		t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // The length passed is the UTF-8 byte count, not the string length: a message holding "é"
        // counts it as 2 bytes, and a wrong length would not match the body actually written.
        t.sendResponseHeaders(responseCode, bytes.length);

        OutputStream os = t.getResponseBody();
        os.write(bytes);
        // Closing the body stream completes the exchange.
        os.close();
    }
}
