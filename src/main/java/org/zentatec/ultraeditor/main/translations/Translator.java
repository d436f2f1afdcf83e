/*
 * Chooses a language name, downloads a language list plus one .lang file per listed language into
 * the plugin's Languages folder, and then parses the chosen file as YAML into Main's shared
 * translationData map. getSentence reads that map, fills it from Defaults when it is empty, and
 * strips asterisks from the result. When the network check fails, downloading and loading are
 * skipped and Defaults supplies the sentences instead.
 */
package org.zentatec.ultraeditor.main.translations;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.Main;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class Translator {

    public String lang = "en";
    public String downloadDir = System.getProperty("user.dir") + "/plugins/UltraEditor/Languages/";

    public void init() {
        // The value "en" becomes "english" so it matches the downloaded file name english.lang;
        // any other value is used as given.
        lang = Functions.GetLang();
        if (lang.equals("en")) {
            lang = "english";
        }
    }

    public void downloadFile(String filename, String urlString) throws IOException {
        try {
            BufferedInputStream in = new BufferedInputStream(new URL(urlString).openStream());
            try (in; FileOutputStream fout = new FileOutputStream(downloadDir + filename)) {
                final byte data[] = new byte[1024];
                int count;
                // Copies in 1024-byte chunks and writes only the count actually read, so a short
                // final read doesn't append leftover bytes. Any IOException is caught and printed,
                // so callers never receive one despite the throws clause.
                while ((count = in.read(data, 0, 1024)) != -1) {
                    fout.write(data, 0, count);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    String[] getLanguages() throws IOException {
        String[] urlData = {};
        try {
            URL urlObj = new URL("https://translations.example/plugin/languages.yml");
            URLConnection conn = urlObj.openConnection();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                // Each line of the response is taken as one language name. On an IOException the
                // empty array is returned, and the download loop then fetches nothing.
                urlData = reader.lines().collect(Collectors.joining("\n")).split("\n");
            }
        } catch (IOException e) {
            Functions.SendDebug("Error while getting languages");
            e.printStackTrace();
        }
        return urlData;
    }

    public void downloadTranslations() {

        if (!Functions.netIsAvailable()) {
            new Defaults().get();
            return;
        }

        try {
            File languagesDir = new File(downloadDir);
            // If the folder is missing and cannot be created, the method returns without loading
            // Defaults.
            if (!languagesDir.exists() && (!languagesDir.mkdirs())) {
                Functions.SendDebug("Updater tried to create the languages folder but it failed.");
                return;
            }

            for (String language : getLanguages()) {
                String fileUrl = "https://translations.example/plugin/" + language + ".lang";
                downloadFile(language + ".lang", fileUrl);
            }

        } catch (IOException e) {
            new Defaults().get();
            Functions.SendDebug("Error while downloading translations");
            e.printStackTrace();
        }
    }

    void parseYml(String fileName) {
        try (InputStream inputStream = new FileInputStream(downloadDir + fileName)) {
            // SafeConstructor limits loading to standard YAML types. The loaded map replaces
            // translationData outright, so entries previously added by Defaults are dropped. A
            // missing file throws an IOException that is caught below, leaving the map unchanged.
            Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
            Main.getInstance().translationData = yaml.load(inputStream);
        } catch (IOException e) {
            Functions.SendDebug("Error while parsing translations");
            e.printStackTrace();
        }
    }

    public void loadLanguage() {

        // When offline, only Defaults are used, even if a .lang file from an earlier download is
        // already on disk.
        if (!Functions.netIsAvailable()) {
            new Defaults().get();
            return;
        }

        try {
            parseYml(lang + ".lang");
        } catch (Exception e) {
            Functions.SendDebug("Error while loading translation");
            e.printStackTrace();
        }
    }

    public String getSentence(String key) {

        // Example: with the defaults loaded, getSentence("plugin.enabled") returns "UltraEditor
        // Enabled". An unknown key x returns "Key: x does not exist.", and an empty stored value
        // returns "Could not find sentence for: x".
        if (Main.getInstance().translationData.size() == 0) {
            new Defaults().get();
        }

        if (!Main.getInstance().translationData.isEmpty()) {
            if (Main.getInstance().translationData.containsKey(key)) {
                String sentence = Main.getInstance().translationData.get(key).toString();

                if (!sentence.isEmpty()) {
                    // Strip the ** bold markers
                    return sentence.replaceAll("\\*", "");
                } else {
                    return "Could not find sentence for: " + key;
                }
            } else {
                return "Key: " + key + " does not exist.";
            }
        } else {
            return "Array is empty.";
        }
    }

}
