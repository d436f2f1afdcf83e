/*
 * Returns the raw contents of UltraPermissions' Registry.json file to a caller with an accepted
 * Auth key. After the same plugin and key checks as the sibling routes, it reads the file line by
 * line into one string. That string is sent unchanged under a JSON content type, without being
 * parsed or validated. If reading fails, the exception's message becomes the body instead.
 */
package org.zentatec.ultraeditor.main.routs.uperms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.json.simple.JSONObject;

public class getSettings implements HttpHandler {
    @Override
    public void handle(HttpExchange t) throws IOException {

        //Get data
        Translator translator = new Translator();

        // Only the first Auth value is checked; no header at all leads to the 401 branch below.
        List<String> Key = t.getRequestHeaders().get("Auth");
        JSONObject defaultResponse = new JSONObject();
        defaultResponse.put("status", "error");
        defaultResponse.put("msg", "Unknown");
        // This is the fallback body with 500; each branch below replaces it.
        String response = defaultResponse.toString();

        int responseCode = 500;

        if (Functions.isPluginValid("UltraPermissions")) {
            if (Key != null) {
                if (!new Functions().CheckAuth(Key.get(0))) {
                    //Auth error
                    JSONObject obj = new JSONObject();
                    obj.put("status", "error");
                    obj.put("msg", translator.getSentence("api.invalidKey"));

                    response = obj.toString();
                    responseCode = 401;

                    Functions.SendDebug(translator.getSentence("api.invalidKey"));
                }else{
                    // The path is relative, so it resolves against the process's working
                    // directory. Try-with-resources closes the reader whether the read succeeds or
                    // fails.
                    try (BufferedReader reader = new BufferedReader(new FileReader("plugins/UltraPermissions/Registry.json"))) {
                        StringBuilder content = new StringBuilder();
                        String line = reader.readLine();
                        while (line != null) {

                            // readLine strips line endings, so each line gets a \n back. The trim
                            // before sending drops the last one, along with any other leading or
                            // trailing whitespace.
                            content.append(line).append("\n");
                            line = reader.readLine();
                        }

                        response = content.toString();
                        responseCode = 200;

                        Functions.SendDebug("Uperms > " + translator.getSentence("api.uperms.settings.got.success"));

                    }catch (IOException e){
                        // A missing or unreadable file answers 401, with the exception's message
                        // text as the body rather than a JSON object.
                        response = e.getMessage();
                        responseCode = 401;

                        Functions.SendDebug(e.getMessage());
                    }
                }
            }else{
                JSONObject obj = new JSONObject();
                obj.put("status", "error");
                obj.put("msg", translator.getSentence("api.missingKey"));

                response = obj.toString();
                responseCode = 401;

                Functions.SendDebug(translator.getSentence("api.missingKey"));
            }
        }else{
            //Plugin not found error
            JSONObject obj = new JSONObject();
            obj.put("status", "error");
            obj.put("msg", translator.getSentence("api.uperms.toOldVersion"));

            response = obj.toString();
            // A failed plugin check answers 200 with an error status in the body.
            responseCode = 200;

            Functions.SendDebug(translator.getSentence("api.uperms.toOldVersion"));
        }

        //Send data
        response = response.trim();
        String encoding = "UTF-8";
        // The JSON content type is set for every outcome, including the plain message text from a
        // read error.
        t.getResponseHeaders().set("Content-Type", "application/json; charset=" + encoding);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // The byte count after UTF-8 encoding is the declared length, which can exceed the
        // character count.
        t.sendResponseHeaders(responseCode, bytes.length);
        OutputStream os = t.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
