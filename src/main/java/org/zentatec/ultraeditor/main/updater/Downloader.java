/*
 * Decides the Result in stages: fetch the newest version and compare it with the running one, stop
 * there for VERSION_CHECK, make the update folder, then copy the download. Each failing stage
 * writes a debug message and returns FAILED instead of throwing. All network and file work runs on
 * the calling thread inside the constructor, which stores the outcome and the fetched version name
 * for the two getters.
 */
package org.zentatec.ultraeditor.main.updater;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.google.gson.JsonObject;

import org.bukkit.plugin.Plugin;
import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.translations.Translator;

/**
 * Checks the update server for the newest version of a resource and, for CHECK_DOWNLOAD, downloads
 * it into the update folder beside the plug-in's jar as UltraEditor-<newest>.jar. The work is done
 * in the constructor; getResult and getVersion give the outcome.
 */
public class Downloader {

    public enum UpdateType {
        VERSION_CHECK,
        CHECK_DOWNLOAD
    }

    public enum Result {
        SUCCESS,
        NO_UPDATE,
        FAILED,
        UPDATE_FOUND
    }

    private static final String API = "https://api.spiget.org/v2/resources/";

    private final Translator translator = new Translator();
    /**
     * Always set by the constructor, since every path of run returns a value.
     */
    private Result result;
    /**
     * Null until the latest-version reply is parsed, so it stays null when that request fails, and
     * the announce line then leaves out the newest part.
     */
    private String version;

    public Downloader(Plugin plugin, int id, File file, UpdateType type, boolean announce) {
        result = run(plugin, id, file, type);
        if (announce) {
            plugin.getLogger().info("Update check of version " + plugin.getDescription().getVersion() + ": " + result + (version == null ? "" : " (newest " + version + ")"));
        }
    }

    private Result run(Plugin plugin, int id, File file, UpdateType type) {
        try (InputStream in = new URL(API + id + "/versions/latest").openStream()) {
            JsonObject latest = Functions.ParseJSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // A reply without a name field throws here and ends as FAILED through the catch below.
            version = latest.get("name").getAsString();
            if (!Functions.pluginOutdated(plugin.getDescription().getVersion(), version)) {
                return Result.NO_UPDATE;
            }
        } catch (Exception e) {
            Functions.SendDebug(translator.getSentence("updater.infoError") + ": " + e);
            return Result.FAILED;
        }
        // Reached only when the fetched version was judged newer.
        if (type == UpdateType.VERSION_CHECK) {
            return Result.UPDATE_FOUND;
        }

        File updateFolder = new File(file.getParentFile(), "update");
        try {
            // mkdirs runs only when the folder is missing; a false from it means the folder could
            // not be made.
            if (!updateFolder.isDirectory() && !updateFolder.mkdirs()) {
                Functions.SendDebug(translator.getSentence("updater.downloadFolderFail"));
                return Result.FAILED;
            }
        } catch (SecurityException e) {
            Functions.SendDebug(translator.getSentence("updater.dirError") + ": " + e);
            return Result.FAILED;
        }
        try (InputStream in = new URL(API + id + "/download").openStream()) {
            // REPLACE_EXISTING lets a repeated download of the same version overwrite the earlier
            // jar.
            Files.copy(in, new File(updateFolder, "UltraEditor-" + version + ".jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
            return Result.SUCCESS;
        } catch (IOException e) {
            Functions.SendDebug(translator.getSentence("updater.downloadError") + ": " + e);
            return Result.FAILED;
        }
    }

    public Result getResult() {
        return result;
    }

    public String getVersion() {
        return version;
    }
}
