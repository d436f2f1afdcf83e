/*
 * Handles an HTTP request that marks an existing user as superadmin and replies with a JSON status
 * and msg. The checks run in order: UltraPermissions availability, the Auth header, an "id" in the
 * JSON body, then a user with that UUID; each failure sets its own message and code. All branches
 * feed one shared tail that writes the final response.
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
import me.TechsCode.UltraPermissions.storage.objects.User;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class addSuperAdmin implements HttpHandler {
	@Override
	public void handle(HttpExchange t) throws IOException {
		Translator translator = new Translator();

		// A null here means no Auth header and yields 401; otherwise CheckAuth sees only the first
		// value.
		List<String> Key = t.getRequestHeaders().get("Auth");

		JSONObject defaultResponse = new JSONObject();
		defaultResponse.put("status", "error");
		defaultResponse.put("msg", "Unknown");
		String response = defaultResponse.toString();

		// This is sent only if no branch replaces it; every path below assigns one, so it acts as
		// a fallback.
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
					while ((line = br.readLine()) != null) {
						sb.append(line).append("\n");
					}

					// Lines are rejoined with \n and the result is trimmed, so surrounding
					// whitespace does not reach the parser.
					String body = sb.toString().trim();

					JsonObject json = Functions.ParseJSONObject(body);

					if (json.has("id")) {
						try {
							// A malformed id makes UUID.fromString throw IllegalArgumentException,
							// which the catch below answers.
							UUID uid = UUID.fromString(json.get("id").getAsString());
							UltraPermissionsAPI api = UltraPermissions.getAPI();

							if (api.getUsers().uuid(uid).isPresent()) {
								User user = api.getUsers().uuid(uid).get();
								// The flag is set to true without checking the user's current
								// state, so repeating the call answers success again.
								user.setSuperadmin(true);
								JSONObject obj = new JSONObject();
								obj.put("status", "success");
								obj.put("msg",
										translator.getSentence("api.uperms.users.addSuperadmin.success").replaceAll("%player%",
												user.getName()));
								response = obj.toString();

								responseCode = 200;
								Functions.SendDebug("Uperms > "
										+ translator.getSentence("api.uperms.users.addSuperadmin.success")
												.replaceAll("%player%", user.getName()));
							} else {
								JSONObject obj = new JSONObject();
								obj.put("status", "error");
								obj.put("msg", translator.getSentence("api.uperms.users.notFound"));
								response = obj.toString();

								responseCode = 404;
								// A well-formed UUID with no matching user ends here with 404.
								Functions.SendDebug(translator.getSentence("api.uperms.users.notFound"));
							}
						} catch (Exception e) {
							JSONObject obj = new JSONObject();
							obj.put("status", "error");
							obj.put("msg", translator.getSentence("api.unknownError"));
							response = obj.toString();

							// Malformed ids and any failure from the plugin calls are answered
							// with 400; only the exception message is logged.
							responseCode = 400;
							Functions.SendDebug(e.getMessage());
						}
					} else {
						JSONObject obj = new JSONObject();
						obj.put("status", "error");
						obj.put("msg", translator.getSentence("api.uperms.missingId"));
						response = obj.toString();

						// Without "id", the request is answered with 404 before the plugin is
						// queried.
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

			// An unavailable plugin is reported with status error but HTTP code 200.
			responseCode = 200;
			Functions.SendDebug(translator.getSentence("api.uperms.toOldVersion"));
		}
		response = response.trim();

		String encoding = "UTF-8";
		t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
		byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
		// The Content-Length is the UTF-8 byte count, and the headers must be sent before writing
		// to the body stream.
		t.sendResponseHeaders(responseCode, bytes.length);

		// send response
		OutputStream os = t.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
