/*
 * Handles an HTTP request that adds an existing user to a named permission group, optionally with
 * a time limit, and replies with a JSON object holding status and msg. The checks run in a fixed
 * order: UltraPermissions availability, the Auth header and its key, an "id" in the JSON body,
 * then a "group" naming an existing group. Each branch overwrites the response text and status
 * code, and the shared tail sends whichever pair was set last. Messages come from Translator keys
 * and are also sent to the debug log.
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
import me.TechsCode.UltraPermissions.storage.objects.Group;
import me.TechsCode.UltraPermissions.storage.objects.User;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class addGroupUser implements HttpHandler {
	@Override
	public void handle(HttpExchange t) throws IOException {
		Translator translator = new Translator();

		// The Auth header is absent when this is null, which is answered with 401; otherwise
		// CheckAuth sees only the first value.
		List<String> Key = t.getRequestHeaders().get("Auth");

		// These defaults (status error, msg Unknown, code 500) reach the client only if no branch
		// below replaces them.
		JSONObject defaultResponse = new JSONObject();
		defaultResponse.put("status", "error");
		defaultResponse.put("msg", "Unknown");
		String response = defaultResponse.toString();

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
					// The whole body is read into memory, each line ending in \n, and trimmed
					// before it is parsed.
					while ((line = br.readLine()) != null) {
						sb.append(line).append("\n");
					}

					String body = sb.toString().trim();

					JsonObject json = Functions.ParseJSONObject(body);

					if (json.has("id")) {
						try {
							UUID uid = UUID.fromString(json.get("id").getAsString());
							UltraPermissionsAPI api = UltraPermissions.getAPI();

							// get() is called with no presence check; whatever it throws reaches
							// the catch below and yields 401, whereas the other user routes answer
							// an unknown user with 404.
							User user = api.getUsers().uuid(uid).get();

							if (json.has("group")) {
								String groupName = json.get("group").getAsString();
								if (api.getGroups().name(groupName).isPresent()) {
									Group group = api.getGroups().name(groupName).get();
									if (json.has("expiry")) {
										// The expiry is read as seconds; Integer.parseInt accepts
										// only decimal text in int range, so anything else throws
										// into the catch and gets 401.
										long expiry = Integer.parseInt(json.get("expiry").getAsString());
										Functions.SendDebug("Uperms > " + translator
												.getSentence("api.uperms.users.addGroup.setExpiry")
												.replace("%group%", group.getName())
												.replaceAll("%expiry%", String.valueOf(expiry)));
										// Zero means no time limit, the same as sending no expiry
										// key. Any other value becomes milliseconds added to the
										// current time: 3600 gives 3,600,000 ms, one hour from
										// now.
										if (expiry == 0) {
											user.addGroup(group);
										} else {
											expiry = expiry * 1000;
											user.addGroup(group, (System.currentTimeMillis() + expiry));
										}
									} else {
										user.addGroup(group);
									}
									JSONObject obj = new JSONObject();
									obj.put("status", "success");
									obj.put("msg",
											translator.getSentence("api.uperms.users.addGroup.success")
													.replace("%group%", group.getName()).replaceAll("%player%",
															user.getName()));
									response = obj.toString();

									responseCode = 200;
									Functions.SendDebug("Uperms > " + translator
											.getSentence("api.uperms.users.addGroup.success")
											.replace("%group%", group.getName())
											.replaceAll("%player%", user.getName()));
								} else {
									JSONObject obj = new JSONObject();
									obj.put("status", "error");
									obj.put("msg", translator.getSentence("api.uperms.groupNotFound"));
									response = obj.toString();

									responseCode = 404;
									Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.groupNotFound"));
								}
							} else {
								JSONObject obj = new JSONObject();
								obj.put("status", "error");
								obj.put("msg", translator.getSentence("api.uperms.users.missingGroupName"));
								response = obj.toString();

								// A missing group key is answered with 404, the same code as an
								// unknown group name.
								responseCode = 404;
								Functions.SendDebug(translator.getSentence("api.uperms.users.missingGroupName"));
							}
						} catch (Exception e) {
							JSONObject obj = new JSONObject();
							obj.put("status", "error");
							obj.put("msg", translator.getSentence("api.unknownError"));
							response = obj.toString();

							// Any exception in the block above, such as a malformed UUID or a
							// non-numeric expiry, ends here with 401, and only the exception
							// message is logged.
							responseCode = 401;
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

			// An unavailable UltraPermissions plugin is reported with status error in the body,
			// but the HTTP code is 200.
			responseCode = 200;
			Functions.SendDebug(translator.getSentence("api.uperms.toOldVersion"));
		}
		response = response.trim();

		String encoding = "UTF-8";
		t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
		byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
		// The byte count, not the string length, is the Content-Length, since a UTF-8 character
		// may take several bytes; headers must go out before the body is written.
		t.sendResponseHeaders(responseCode, bytes.length);

		// send response
		OutputStream os = t.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
