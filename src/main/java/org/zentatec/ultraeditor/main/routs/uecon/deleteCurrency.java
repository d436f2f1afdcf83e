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

import org.zentatec.ultraeditor.main.Functions;
import org.json.simple.JSONObject;

/**
 * Removes an UltraEconomy currency by its numeric "id", taken from the JSON body. It needs the
 * plugin to be present and a valid Auth header.
 */
public class deleteCurrency implements HttpHandler {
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
		
        // The plugin check comes before the Auth check, so the not-installed reply needs no key.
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
      		            	//Parse the currency id; ids sent by the client are 1-based, as in updateCurrency
      		            	int currencyId = Integer.parseInt(json.get("id").getAsString()) - 1;
  		            	
      		            	// currencyId comes from Integer.parseInt, so both "3" and 3 are accepted.
      		            	// "abc" or "3.0" throw NumberFormatException before any lookup (400); an id
      		            	// past either end of the list throws IndexOutOfBoundsException (404).
      		            	Currency cur = UltraEconomy.getAPI().getCurrencies().get(currencyId);
      		            	// This runs directly on the HTTP handler thread; it is not scheduled on
      		            	// the server thread.
      		            	cur.remove();
  		            	
      		    			JSONObject obj = new JSONObject();
      		            	obj.put("status", "succes");
      		    		obj.put("msg", "Currency deleted");
      		            response = obj.toString();
      		            // Success is reported only after remove() returns.
      		            responseCode = 200;
      		            Functions.SendDebug("Uecon > Currency deleted");
                          
                          }else {
                          	//Set return to missing id
              	    		JSONObject obj = new JSONObject();
              	    		obj.put("status", "error");
              	    		obj.put("msg", "Missing id");
                              response = obj.toString();
                              // A missing "id" is answered with 404, the same code used for the other
                              // missing fields.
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

		// Keep this charset in step with the UTF-8 bytes below.
		t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
      byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
      // The byte length is sent, so multi-byte characters are counted correctly.
      t.sendResponseHeaders(responseCode, bytes.length);

      OutputStream os = t.getResponseBody();
      os.write(bytes);
      os.close();
  }
}
