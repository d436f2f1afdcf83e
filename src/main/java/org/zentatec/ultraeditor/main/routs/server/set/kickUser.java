package org.zentatec.ultraeditor.main.routs.server.set;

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

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.Main;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

/**
 * Kicks an online player by UUID for a request with a valid Auth header. The JSON body needs "id"
 * and may carry "reason"; the reply is a JSON status with a translated message.
 */
public class kickUser implements HttpHandler {
    static protected String newline = System.getProperty("line.separator");

    public void handle(HttpExchange t) throws IOException {
    	
    	//Load the translator
		Translator translator = new Translator();
    	
		//Get auth key headers
		List<String> Key = t.getRequestHeaders().get("Auth");
    	
        // Set a default error response
        JSONObject defaultResponse = new JSONObject();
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
		            	
		            	//Get the body from the request
		            	InputStreamReader isr =  new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
		                // Reads the whole body line by line. Line breaks become "\n", and trim()
		                // drops the last one.
		                BufferedReader br = new BufferedReader(isr);
		                StringBuilder sb = new StringBuilder();
		                String line;
		                while ((line = br.readLine()) != null) {
		                    sb.append(line).append("\n");
		                }
			            String body = sb.toString().trim();
			            
			            //Parse body in a JSON object
			            JsonObject json = Functions.ParseJSONObject(body);
			            
			            //If set get content else return with error.
			            if(json.has("id")) {
			            	//Parse the id to UUID
			            	UUID uid = UUID.fromString(json.get("id").getAsString());
			            	//Wrap player in player entity
			            	 Player p = Bukkit.getPlayer(uid);
			            	//Check if player is online else break
			            	if(p != null && p.isValid()) {
			            		
			            		//Check if a reason is set
			            		if(json.has("reason")) {
						            //Get reason string
						    		String reason = json.get("reason").getAsString();
						    		//If set kick with reason
						    		new BukkitRunnable() {
								        // kickPlayer must run on the main server thread, so
								        // runTask queues it for the next tick. p and reason are
								        // effectively final, which lets the anonymous class
								        // capture them.
								        @Override
								        public void run() {
								        	//Kick player with reason
								        	p.kickPlayer(reason);
						                }
						            }.runTask(Main.getInstance());
						    		
			            		}else {
			            			//Just kick player
			            			new BukkitRunnable() {
								        // With no "reason" field, the player is kicked with an
								        // empty message.
								        @Override
								        public void run() {
								        	//Kick player
								        	p.kickPlayer("");
						                }
						            }.runTask(Main.getInstance());
			            		}
			            		
				    			
				               //Return success reply with the player name
				                JSONObject obj = new JSONObject();
				      			obj.put("status", "success");
				      			// The kick is only queued at this point, so the player is still
				      			// online and getName() still has a value. replaceAll reads
				      			// "%player%" as a regex, and it matches literally because % is not
				      			// special.
				      			obj.put("msg", translator.getSentence("api.server.set.kickUser").replaceAll("%player%", p.getName()));
				                response = obj.toString();
				                responseCode = 200;
				    			
				                //Send message to debugger
				                Functions.SendDebug("Server > "+translator.getSentence("api.server.set.kickUser").replaceAll("%player%", p.getName()));
			            	}else {
			            		//Return user not found error reply to client
				    			JSONObject obj = new JSONObject();
				    			obj.put("status", "error");
				    			obj.put("msg", translator.getSentence("api.server.userNotFound"));
				                response = obj.toString();
				                // Bukkit.getPlayer(UUID) only finds online players. So an unknown
				                // UUID and an offline player both end here with a 404.
				                responseCode = 404;
			            	}
			            	
			            }else{
			            	//Return error missing id error reply to client
			            	JSONObject obj = new JSONObject();
			    			obj.put("status", "error");
			    			obj.put("msg", translator.getSentence("api.server.missingId"));
			                response = obj.toString();
			                responseCode = 404;
			                
			                //Send message to debugger
			                Functions.SendDebug(translator.getSentence("api.server.missingId"));
			            }
	            	}catch(Exception e) {
		    			//return error reply to client
		    			JSONObject obj = new JSONObject();
		    			// The client gets only the generic translated message; the detail goes to
		    			// the debugger.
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

		// Keep this charset the same as the encoding used for the bytes below.
		t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // This is the byte length, not the character length, because translated text may hold
        // multi-byte characters.
        t.sendResponseHeaders(responseCode, bytes.length);

        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
