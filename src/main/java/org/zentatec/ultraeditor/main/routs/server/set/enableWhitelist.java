package org.zentatec.ultraeditor.main.routs.server.set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;
import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.Main;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

/**
 * Turns the server whitelist on for a request whose Auth header passes CheckAuth, and replies with
 * a JSON status and a translated message.
 */
public class enableWhitelist implements HttpHandler {
    static protected String newline = System.getProperty("line.separator");

    public void handle(HttpExchange t) throws IOException {
    	
    	//Load the translator
		Translator translator = new Translator();
    	
		//Get auth key headers
		List<String> Key = t.getRequestHeaders().get("Auth");
    	
        // Set a default error response
        JSONObject defaultResponse = new JSONObject();
        // This fallback is sent as a 500 only if no branch below replaces it.
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        String response = defaultResponse.toString();
        int responseCode = 500;
		
		//Check if key header exists
        //Check key headers
		if(Key != null) {

            //Check if the key is valid
            if(!new Functions().CheckAuth(Key.get(0))) {
            	
            	//Return invalid key error reply to client
    			JSONObject obj = new JSONObject();
    			obj.put("status", "error");
    			obj.put("msg", translator.getSentence("api.invalidKey"));
                response = obj.toString();
                responseCode = 401;
                
                //Send message to debugger
                Functions.SendDebug(translator.getSentence("api.invalidKey"));
            }else
            {	
            	//Run on minecraft game thread
            	try {
					// The Bukkit API must be used from the main server thread, so the change is
					// scheduled instead of being made on the HTTP handler thread.
					new BukkitRunnable() {
					    @Override
					    public void run() {
					    	// This runs 20 ticks after scheduling, about one second at the normal
					    	// rate of 20 ticks per second. The 200 reply is therefore sent before
					    	// the whitelist is actually on.
					    	Bukkit.setWhitelist(true);
					    	
			            }
					}.runTaskLater(Main.getInstance(),20);
					
		          //Return success reply to client
	                JSONObject obj = new JSONObject();
	      			obj.put("status", "success");
	      			obj.put("msg", translator.getSentence("api.server.set.enableWhitelist"));
	                response = obj.toString();
	                responseCode = 200;
	    			
	                //Send message to debugger
	                Functions.SendDebug(translator.getSentence("api.server.set.enableWhitelist"));
				} catch (Exception e) {
					//Return error message
	    			JSONObject obj = new JSONObject();
	    			obj.put("status", "error");
	    			obj.put("msg", translator.getSentence("api.unknownError"));
	                response = obj.toString();
	                responseCode = 400;
	    			
	                //Send message to debugger
	                Functions.SendDebug(e.getMessage());
				}
            }
		}else {
			//Return missing key error reply to client
			JSONObject obj = new JSONObject();
			obj.put("status", "error");
			obj.put("msg", translator.getSentence("api.missingKey"));
            response = obj.toString();
            responseCode = 401;
            //Send message to debugger
            Functions.SendDebug(translator.getSentence("api.missingKey"));
		}
		
    	
        response = response.trim();
		String encoding = "UTF-8";

		// The charset named here must stay in step with the UTF-8 encoding used for the bytes
		// below.
		t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // The length must be the byte count, not the character count. A translated message with
        // "é" takes 2 bytes for that one character.
        t.sendResponseHeaders(responseCode, bytes.length);

        OutputStream os = t.getResponseBody();
        os.write(bytes);
        // Closing the body stream finishes the exchange.
        os.close();
    }
    
}
