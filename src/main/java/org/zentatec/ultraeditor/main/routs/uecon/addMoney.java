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

/**
 * Adds money to a player's UltraEconomy balance, either to the bank or to the hand. The JSON body
 * needs "id" (a UUID), "money", "currency" (a name) and "place". Fields are checked in that order,
 * and the first one missing is reported with a 404.
 */
public class addMoney implements HttpHandler {
    static protected String newline = System.getProperty("line.separator");

    public void handle(HttpExchange t) throws IOException {
    	
		//Get auth key headers
		List<String> Key = t.getRequestHeaders().get("Auth");
    	
        // Set a default error response
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        int responseCode = 500;
		
        // The plugin check comes before the Auth check. Without UltraEconomy, even a request with
        // no key gets the not-installed reply.
        if(Functions.isPluginValid("UltraEconomy")) {
        	  //Check if Auth key has been set
            if(Key != null) {

                //Check if the key is valid
                if(!new Functions().CheckAuth(Key.get(0))) {
                	
                	//Return invalid key error reply to client
        			JSONObject obj = new JSONObject();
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
                        BufferedReader br = new BufferedReader(isr);
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
    		            String body = sb.toString().trim();
    		            
    		            //Parse body in a JSON object
    		            JsonObject json = Functions.ParseJSONObject(body);
    		            
    		            try {
        		            //If set get content else return with error.
        		            if(json.has("id")) {
        		            	//Parse the id to UUID
        		            	UUID uid = UUID.fromString(json.get("id").getAsString());
    		            	
        		                if(json.has("money")) {
        		                	// "money" is read as a string and then parsed, so both 2.5 and
        		                	// "2.5" give 2.5. Double.parseDouble also accepts "NaN" and
        		                	// "Infinity"; anything else that is not a number lands in the catch.
        		                	Double money = Double.parseDouble(json.get("money").getAsString());
    		                	
        		            		// The test is written as !(money >= 0) so that NaN is rejected,
        		            		// since every comparison with NaN is false. Negatives fail the
        		            		// same way. Infinity passes >= 0, so it is caught separately;
        		            		// "1e309" is beyond double range and parses to Infinity. "0" is
        		            		// accepted.
        		            		if(!(money >= 0) || money.isInfinite())
        		            		{
        		            			//Set return to invalid money
        		            			JSONObject obj = new JSONObject();
        		            			obj.put("status", "error");
        		            			obj.put("msg", "Invalid money");
        		            			response = obj.toString();
        		            			responseCode = 404;
        		            			Functions.SendDebug("Invalid money");
        		            		}else if(json.has("currency"))
            			            {
        		            			String currencyname = json.get("currency").getAsString();
    		            			
            			            		if(json.has("place"))
                				            {
            			            		//Get place string
            			            		String place = json.get("place").getAsString();
            			            		Account account = UltraEconomy.getAPI().getAccounts().uuid(uid).orElse(null);
            			            		// name() yields an Optional, empty when no currency has that name;
            			            		// an unknown account or currency is answered with 404.
            			            		Currency currency = UltraEconomy.getAPI().getCurrencies().name(currencyname).orElse(null);
        			            		
            			            		if(account == null)
            			            		{
            			            			JSONObject obj = new JSONObject();
            			            			obj.put("status", "error");
            			            			obj.put("msg", "Account not found");
            			            			response = obj.toString();
            			            			responseCode = 404;
            			            			Functions.SendDebug("Account not found");
            			            		}else if(currency == null)
            			            		{
            			            			JSONObject obj = new JSONObject();
            			            			obj.put("status", "error");
            			            			obj.put("msg", "Currency not found");
            			            			response = obj.toString();
            			            			responseCode = 404;
            			            			Functions.SendDebug("Currency not found");
            			            		// The match is exact and case-sensitive, so "Bank" falls
            			            		// through to "Invalid place".
            			            		}else if(place.equals("bank"))
            			            		{
            			            			account.getBalance(currency).addBank(money);
        			            			
            		                        	JSONObject obj = new JSONObject();
            		                        	obj.put("status", "succes");
        		    			    		obj.put("msg", "Money added to bank");
        		    			            response = obj.toString();
        		    			            responseCode = 200;
        		    			            //Send trough program flow to debugger
        		    			            Functions.SendDebug("Uecon > Money added");
            			            		}else if(place.equals("hand"))
            			            		{
            			            			account.getBalance(currency).addHand(money);
        			            			
            		                        	JSONObject obj = new JSONObject();
            		                        	obj.put("status", "succes");
        		    			    		obj.put("msg", "Money added to hand");
        		    			            response = obj.toString();
        		    			            responseCode = 200;
        		    			            //Send trough program flow to debugger
        		    			            Functions.SendDebug("Uecon > Money added");
            			            		}else {
            			            			JSONObject obj = new JSONObject();
            			            			obj.put("status", "error");
            			            			obj.put("msg", "Invalid place");
            			            			response = obj.toString();
            			            			responseCode = 404;
                				                Functions.SendDebug("Invalid place");    
            			            		}
            				                   		
                				        }else
                				        {
                				        		//Set return to missing place
                        	    		JSONObject obj = new JSONObject();
                        	    		obj.put("status", "error");
                        	    		obj.put("msg", "Missing place");
                                        response = obj.toString();
                                        responseCode = 404;
                                        Functions.SendDebug("Missing place");    
                				        }
        		            		
            		            	}else
            				        {
            				        		//Set return to missing currency
                    	    		JSONObject obj = new JSONObject();
                    	    		obj.put("status", "error");
                    	    		obj.put("msg", "Missing currency");
                                    response = obj.toString();
                                    responseCode = 404;
                                    Functions.SendDebug("Missing currency");    
            				        }
        		                }else {
        		                	//Set return to missing issuer
    	                    		JSONObject obj = new JSONObject();
    	                    		// This is reached when the body has no "money" field.
    	                    		obj.put("status", "error");
    	                    		obj.put("msg", "Missing issuer");
    	                            response = obj.toString();
    	                            responseCode = 404;
    	                            Functions.SendDebug("Missing issuer");
        		                }
        		            }else {
        		            	//Set return to missing id
                        		JSONObject obj = new JSONObject();
                        		obj.put("status", "error");
                        		obj.put("msg", "Missing id");
                                response = obj.toString();
                                responseCode = 404;
                                Functions.SendDebug("Missing id");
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
                    responseCode = 401;
                    Functions.SendDebug("provide a Auth Key using a header called Auth");
        		}
        }else {
			//Return plugin not installed reply to client
			JSONObject obj = new JSONObject();
			obj.put("status", "error");
			obj.put("msg", "Ultra Economy version 1.3.0 or geater is not installed");
            response = obj.toString();
            responseCode = 200;
            
            //Send trough program flow to debugger
            Functions.SendDebug("Ultra Economy version 1.3.0 or geater is not installed");
		}
		
        response = response.trim();
		String encoding = "UTF-8";

		// Keep this charset in step with the UTF-8 bytes written below.
		t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // The length is a byte count, so it is taken from the encoded array.
        t.sendResponseHeaders(responseCode, bytes.length);

        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
