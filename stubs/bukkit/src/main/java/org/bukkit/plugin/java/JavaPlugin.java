// Stand-in for the Bukkit API: the base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private final PluginDescriptionFile description;
    private final File file;
    private final File dataFolder;
    private final File configFile;
    private final Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    public JavaPlugin() {
        // A class from any other loader fails here with ClassCastException; Bukkit throws
        // IllegalStateException instead.
        PluginClassLoader loader = (PluginClassLoader) getClass().getClassLoader();
        loader.plugin = loader.pluginInit = this;
        description = loader.description;
        file = loader.file;
        dataFolder = new File(file.getParentFile(), description.getName());
        configFile = new File(dataFolder, "config.yml");
        String prefix = "[" + description.getName() + "] ";
        logger = new Logger(description.getName(), null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage(prefix + record.getMessage());
                super.log(record);
            }
        };
        logger.setParent(Bukkit.getLogger());
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Called by the plug-in manager: runs onEnable or onDisable. */
    public final void setEnabled(boolean value) {
        if (enabled != value) {
            enabled = value;
            if (value) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    protected final File getFile() {
        return file;
    }

    public final Server getServer() {
        return Bukkit.getServer();
    }

    public PluginCommand getCommand(String name) {
        // The name is not lowercased, and another plug-in's command can come back; Bukkit
        // lowercases the name and returns null unless the command belongs to this plug-in.
        PluginCommand command = getServer().getPluginCommand(description.getName().toLowerCase() + ":" + name);
        return command == null ? getServer().getPluginCommand(name) : command;
    }

    public InputStream getResource(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        try {
            config = FileConfiguration.load(configFile, getResource("config.yml"));
        } catch (IOException | RuntimeException e) {
            logger.log(Level.SEVERE, "Cannot load " + configFile, e);
            config = new FileConfiguration();
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            try (InputStream defaults = getResource("config.yml")) {
                if (defaults == null) {
                    throw new IllegalArgumentException("The jar holds no config.yml");
                }
                dataFolder.mkdirs();
                Files.copy(defaults, configFile.toPath());
            } catch (IOException e) {
                throw new IllegalStateException("Could not save config.yml", e);
            }
        }
    }
}
