package org.zentatec.ultraeditor.main;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;
import org.zentatec.ultraeditor.main.MySQL.MySQLController;
import org.zentatec.ultraeditor.main.commands.handler;
import org.zentatec.ultraeditor.main.events.JoinEvent;
import org.zentatec.ultraeditor.main.translations.Translator;

/**
 * The plug-in's start: loads the config and translations, starts the HTTP API, and registers the
 * /ultraeditor command and the join listener.
 */
public class Main extends JavaPlugin {

    private static Main instance;

    // Defaults writes into this map, so it is never null.
    public Map<String, Object> translationData = new HashMap<>();

    private final HttpRouter router = new HttpRouter();
    private final MySQLController mysql = new MySQLController();
    private final Translator translator = new Translator();

    public static Main getInstance() {
        return instance;
    }

    /**
     * The plug-in's jar, which the updater replaces.
     */
    public static File getInstanceFile() {
        return instance.getFile();
    }

    @Override
    public void onEnable() {
        instance = this;

        try {
            saveDefaultConfig();
        } catch (Exception e) {
            getLogger().severe(translator.getSentence("plugin.configError"));
            e.printStackTrace();
        }

        // A database that can't be reached is logged, and the plug-in goes on without it.
        try {
            mysql.init(this);
            mysql.open();
        } catch (Exception e) {
            getLogger().severe(translator.getSentence("mysql.connError") + ": " + e.getMessage());
        }

        try {
            translator.init();
            translator.downloadTranslations();
            translator.loadLanguage();

            router.start();

            new handler(this);
            getServer().getPluginManager().registerEvents(new JoinEvent(), this);

            getLogger().info(translator.getSentence("plugin.enabled"));
        } catch (Exception e) {
            getLogger().severe(translator.getSentence("plugin.loadError"));
            e.printStackTrace();
        }
    }

    @Override
    public void onDisable() {
        router.stop();
        try {
            mysql.close();
        } catch (SQLException e) {
            getLogger().severe(e.getMessage());
        }
        getLogger().info(translator.getSentence("plugin.disabled"));
    }
}
