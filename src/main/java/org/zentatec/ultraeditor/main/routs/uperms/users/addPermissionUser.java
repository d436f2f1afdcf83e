/*
 * Handles an HTTP request that grants a permission node to an existing user, with optional
 * expiration, positive flag, world and server, and replies with a JSON status and msg. The request
 * passes the plugin check and the Auth header check, then needs an "id" in the JSON body for a
 * known user and a "permission" key. A PermissionCreator obtained from the user collects the
 * optional settings, and create() is called once they are applied. Every branch writes the
 * response text and code, and the shared tail sends them.
 */
package org.zentatec.ultraeditor.main.routs.uperms.users;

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

import me.TechsCode.UltraPermissions.UltraPermissions;
import me.TechsCode.UltraPermissions.UltraPermissionsAPI;
import me.TechsCode.UltraPermissions.storage.PermissionCreator;
import me.TechsCode.UltraPermissions.storage.objects.User;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class addPermissionUser implements HttpHandler {
	@Override
	public void handle(HttpExchange t) throws IOException {

		Translator translator = new Translator();

		// An absent header gives null and a 401; only the first Auth value is passed to CheckAuth.
		List<String> Key = t.getRequestHeaders().get("Auth");

		JSONObject defaultResponse = new JSONObject();
		defaultResponse.put("status", "error");
		defaultResponse.put("msg", "Unknown");
		String response = defaultResponse.toString();

		// Stays 500 with msg Unknown when no branch assigns a response, which happens when the
		// body has an "id" for a known user but no "permission" key.
		int responseCode = 500;

		if (Functions.isPluginValid("UltraPermissions")) {
			if (Key != null) {
				if (!new Functions().CheckAuth(Key.get(0))) {
					JSONObject obj = new JSONObject();
					obj.put("status", "error");
					obj.put("msg", translator.getSentence("api.invalidKey"));
					response = obj.toString();

					responseCode = 401;
					Functions.SendDebug(translator.getSentence("api.invalidKey"));
				} else {
					InputStreamReader isr = new InputStreamReader(t.getRequestBody(), StandardCharsets.UTF_8);
					BufferedReader br = new BufferedReader(isr);

					StringBuilder sb = new StringBuilder();

					String line;
					// The body's lines are rejoined with \n and the result is trimmed before
					// parsing.
					while ((line = br.readLine()) != null) {
						sb.append(line).append("\n");
					}

					String body = sb.toString().trim();

					JsonObject json = Functions.ParseJSONObject(body);

					if (json.has("id")) {

						try {
							UUID uid = UUID.fromString(json.get("id").getAsString());
							UltraPermissionsAPI api = UltraPermissions.getAPI();

							// The user is looked up twice, once to test presence and once to
							// fetch; an unknown UUID gets 404.
							if (api.getUsers().uuid(uid).isPresent()) {
								User user = api.getUsers().uuid(uid).get();

								if (json.has("permission")) {
									String newPermissions = json.get("permission").getAsString();
									// The creator is made before the optional fields are read.
									// Exceptions here fall to the outer catch, and those from the
									// setters or create() fall to the inner one; both answer 400.
									PermissionCreator permission = user.newPermission(newPermissions);

									try {

										if (json.has("expiration")) {
											// Expiration is taken in seconds. A value of 0 is
											// passed through as 0, and any other value is
											// multiplied by 1000 and added to the current time, so
											// 600 becomes now plus 600,000 ms.
											long newExpiration = Long.parseLong(json.get("expiration").getAsString());
											Functions.SendDebug("Uperms > " + translator
													.getSentence("api.uperms.users.addPermission.setExpiry")
													.replace("%permission%", newPermissions)
													.replaceAll("%expiry%", String.valueOf(newExpiration)));
											if (newExpiration == 0) {
												permission.setExpiration(0);
											} else {
												newExpiration = newExpiration * 1000;
												permission.setExpiration(System.currentTimeMillis() + newExpiration);
											}
										}

										if (json.has("positive")) {
											// getAsBoolean supplies the positive flag; without the
											// key, the creator keeps whatever default it has.
											boolean newPositive = json.get("positive").getAsBoolean();
											Functions.SendDebug("Uperms > " + translator
													.getSentence("api.uperms.users.addPermission.setPositive")
													.replace("%permission%", newPermissions)
													.replaceAll("%positive%", String.valueOf(newPositive)));
											permission.setPositive(newPositive);
										}

										if (json.has("world")) {
											String newWorld = json.get("world").getAsString();
											// An empty world string is turned into null before
											// setWorld, and the debug line shows the text null.
											if (newWorld.equals("")) {
												newWorld = null;
												Functions.SendDebug("Uperms > " + translator
														.getSentence("api.uperms.users.addPermission.setWorld")
														.replace("%permission%", newPermissions)
														.replaceAll("%world%", "null"));
											} else {
												Functions.SendDebug("Uperms > " + translator
														.getSentence("api.uperms.users.addPermission.setWorld")
														.replace("%permission%", newPermissions)
														.replace("%world%", newWorld));
											}
											permission.setWorld(newWorld);
										}

										if (json.has("server")) {
											String newServer = json.get("server").getAsString();
											// Server follows the same rule: empty text is stored
											// as null.
											if (newServer.equals("")) {
												newServer = null;
												Functions.SendDebug("Uperms > " + translator
														.getSentence("api.uperms.users.addPermission.setServer")
														.replace("%permission%", newPermissions)
														.replaceAll("%server%", "null"));
											} else {
												Functions.SendDebug("Uperms > " + translator
														.getSentence("api.uperms.users.addPermission.setServer")
														.replace("%permission%", newPermissions)
														.replace("%server%", newServer));
											}
											permission.setServer(newServer);
										}
										// This is called only after every optional setter, so the
										// values above are in place when the permission is
										// created.
										permission.create();

										JSONObject obj = new JSONObject();
										obj.put("status", "success");
										obj.put("msg",
												translator.getSentence("api.uperms.users.addPermission.success")
														.replace("%permission%", newPermissions)
														.replaceAll("%player%", user.getName()));
										response = obj.toString();

										responseCode = 200;
										Functions.SendDebug("Uperms > "
												+ translator.getSentence("api.uperms.users.addPermission.success")
														.replace("%permission%", newPermissions)
														.replaceAll("%player%", user.getName()));
									} catch (Exception e) {
										JSONObject obj = new JSONObject();
										obj.put("status", "error");
										obj.put("msg", translator.getSentence("api.unknownError"));
										response = obj.toString();

										// Failures while configuring or creating the permission
										// are answered with 400, and the exception message goes to
										// the debug log.
										responseCode = 400;
										Functions.SendDebug(e.getMessage());
									}
								}
							} else {
								JSONObject obj = new JSONObject();
								obj.put("status", "error");
								obj.put("msg", translator.getSentence("api.uperms.users.notFound"));
								response = obj.toString();

								responseCode = 404;
								Functions.SendDebug(translator.getSentence("api.uperms.users.notFound"));
							}
						} catch (Exception e) {
							JSONObject obj = new JSONObject();
							obj.put("status", "error");
							obj.put("msg", translator.getSentence("api.unknownError"));
							response = obj.toString();

							// A malformed UUID or a failure in the lookup or in newPermission
							// lands here, also with 400.
							responseCode = 400;
							Functions.SendDebug(e.getMessage());
						}
					} else {
						JSONObject obj = new JSONObject();
						obj.put("status", "error");
						obj.put("msg", translator.getSentence("api.uperms.missingId"));
						response = obj.toString();

						responseCode = 404;
						Functions.SendDebug(translator.getSentence("api.uperms.missingId"));
					}
				}
			} else {
				JSONObject obj = new JSONObject();
				obj.put("status", "error");
				obj.put("msg", translator.getSentence("api.missingKey"));
				response = obj.toString();

				responseCode = 401;
				Functions.SendDebug(translator.getSentence("api.missingKey"));
			}
		} else {
			JSONObject obj = new JSONObject();
			obj.put("status", "error");
			obj.put("msg", translator.getSentence("api.uperms.toOldVersion"));
			response = obj.toString();

			// The missing-plugin case still returns HTTP 200, with status error in the body.
			responseCode = 200;
			Functions.SendDebug(translator.getSentence("api.uperms.toOldVersion"));
		}
		response = response.trim();

		String encoding = "UTF-8";
		t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
		byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
		// Content-Length is the UTF-8 byte count; headers go out before the body, and closing the
		// stream ends the exchange.
		t.sendResponseHeaders(responseCode, bytes.length);

		// send response
		OutputStream os = t.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
