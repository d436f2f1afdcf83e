/*
 * Unloads and reloads this Bukkit plugin to update itself, and turns version checks into
 * translated, colour-coded messages. unload removes a plugin from the plugin manager's private
 * plugin list, name lookup, listener sets and command map by reflection, then closes its class
 * loader. updatePlugin runs a Downloader, swaps the running jar in the plugins folder for the
 * downloaded one in plugins/update, and calls unload before loading and enabling the new jar.
 * getVersion runs a version-only check and packs the outcome into a string map, which checkVersion
 * and joinCheckVersion read.
 */
package org.zentatec.ultraeditor.main.updater;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.event.Event;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.zentatec.ultraeditor.main.Main;
import org.zentatec.ultraeditor.main.translations.Translator;

/**
 * Holds only static helpers and no fields; every call reads Main.getInstance() at the moment it
 * runs.
 */
public class Utils {
    /**
     * Unload a plugin.
     * @param plugin Plugin to unload.
     * @return Translation key of the result.
     */
    public static String unload(Plugin plugin) {
        String name = plugin.getName();
        PluginManager pluginManager = Bukkit.getPluginManager();
        // These stay null until reflection fills them; the removal steps below test them first,
        // with commandMap standing in for commands.
        SimpleCommandMap commandMap = null;
        List<Plugin> plugins = null;
        Map<String, Plugin> names = null;
        Map<String, Command> commands = null;
        Map<Class<? extends Event>, SortedSet<RegisteredListener>> listeners = null;
        // Cleared when the listeners field can't be read; listener removal is then skipped while
        // the rest of the unload goes on.
        boolean reloadlisteners = true;
        if (pluginManager != null) {
            // Disabling first lets the plugin's own shutdown run before its entries are torn out
            // of the manager's collections below.
            pluginManager.disablePlugin(plugin);
            try {
                // Fields are found by name on the runtime class of the manager; if a name doesn't
                // match, NoSuchFieldException ends the unload with unload.failed.
                Field pluginsField = Bukkit.getPluginManager().getClass().getDeclaredField("plugins");
                pluginsField.setAccessible(true);
                plugins = (List<Plugin>) pluginsField.get(pluginManager);
                Field lookupNamesField = Bukkit.getPluginManager().getClass().getDeclaredField("lookupNames");
                lookupNamesField.setAccessible(true);
                names = (Map<String, Plugin>) lookupNamesField.get(pluginManager);
                try {
                    // This lookup has its own catch, so a missing listeners field only turns off
                    // listener cleanup instead of failing the whole unload.
                    Field listenersField = Bukkit.getPluginManager().getClass().getDeclaredField("listeners");
                    listenersField.setAccessible(true);
                    listeners = (Map<Class<? extends Event>, SortedSet<RegisteredListener>>) listenersField.get(pluginManager);
                } catch (Exception e) {
                    reloadlisteners = false;
                }
                Field commandMapField = Bukkit.getPluginManager().getClass().getDeclaredField("commandMap");
                commandMapField.setAccessible(true);
                commandMap = (SimpleCommandMap) commandMapField.get(pluginManager);
                // knownCommands is looked up on SimpleCommandMap itself rather than on
                // commandMap's runtime class, because getDeclaredField only sees fields declared
                // by that exact class.
                Field knownCommandsField = SimpleCommandMap.class.getDeclaredField("knownCommands");
                knownCommandsField.setAccessible(true);
                commands = (Map<String, Command>) knownCommandsField.get(commandMap);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                e.printStackTrace();
                return "unload.failed";
            }
        }
        pluginManager.disablePlugin(plugin);
        // Removing the plugin from the list and the lookup map means getPlugin(name) no longer
        // returns this instance, which updatePlugin depends on before it loads the new jar.
        if (plugins != null && plugins.contains(plugin))
            plugins.remove(plugin);
        if (names != null && names.containsKey(name))
            names.remove(name);
        if (listeners != null && reloadlisteners) {
            for (SortedSet<RegisteredListener> set : listeners.values()) {
                Iterator<RegisteredListener> it = set.iterator();
                // An explicit iterator is used so entries can be removed during the loop without a
                // ConcurrentModificationException.
                while (it.hasNext()) {
                    RegisteredListener value = it.next();
                    // Reference equality matches only listeners registered by this exact plugin
                    // instance.
                    if (value.getPlugin() == plugin) {
                        it.remove();
                    }
                }
            }
        }
        if (commandMap != null) {
            // A command can sit under several keys, for example a label and an alias; each
            // matching key is removed, and unregister runs once per key.
            Iterator<Map.Entry<String, Command>> it = commands.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Command> entry = it.next();
                // Only PluginCommand exposes its owning plugin, so other Command types are left in
                // place.
                if (entry.getValue() instanceof PluginCommand) {
                    PluginCommand c = (PluginCommand) entry.getValue();
                    if (c.getPlugin() == plugin) {
                        c.unregister(commandMap);
                        it.remove();
                    }
                }
            }
        }

        // Attempt to close the classloader to unlock any handles on the plugin's jar file.
        ClassLoader cl = plugin.getClass().getClassLoader();
        // Only a URLClassLoader offers close(); other loaders are left open.
        if (cl instanceof URLClassLoader) {
            try {
                // Nulling the loader's plugin and pluginInit fields drops its references to the
                // plugin instance; if the loader class lacks them, the error is logged and closing
                // is still attempted.
                Field pluginField = cl.getClass().getDeclaredField("plugin");
                pluginField.setAccessible(true);
                pluginField.set(cl, null);
                Field pluginInitField = cl.getClass().getDeclaredField("pluginInit");
                pluginInitField.setAccessible(true);
                pluginInitField.set(cl, null);
            } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex) {
                Main.getInstance().getLogger().info(ex.getMessage());
            }
            try {
                ((URLClassLoader) cl).close();
            } catch (IOException ex) {
                Main.getInstance().getLogger().info(ex.getMessage());
            }
        }

        // Request a garbage collection; ignored when the JVM runs with -XX:+DisableExplicitGC.
        System.gc();
        // The result is a translation key; updatePlugin compares it with unload.failed.
        return "unload.unloaded";
    }

    /**
     * Update the plugin.
     * @return Result message with colour codes.
     */
    public static String updatePlugin() {
        final Translator translator = new Translator();
        final Main instance = Main.getInstance();
        // Built from the running version, so version 1.2 gives UltraEditor-1.2.jar; the delete
        // below only finds the old jar if it carries exactly this name.
        String oldPluginName = "UltraEditor-" + instance.getDescription().getVersion() + ".jar";
        // On SUCCESS, the file handling below expects the new jar at plugins/update/ under the
        // name built from updater.getVersion().
        Downloader updater = new Downloader(instance, 93204, Main.getInstanceFile(), Downloader.UpdateType.CHECK_DOWNLOAD, true);
        String newPluginName = "UltraEditor-" + updater.getVersion() + ".jar";
        if (updater.getResult().equals(Downloader.Result.SUCCESS)) {
            // Delete old version.
            File file = new File(System.getProperty("user.dir") + "/plugins/" + oldPluginName);
            // If the old jar can't be deleted, for example because of a different file name,
            // nothing is renamed and deleteFail is reported.
            boolean successPluginDelete = file.delete();
            if (successPluginDelete) {
                // Rename updated version.
                File updatedVersion = new File(System.getProperty("user.dir") + "/plugins/update/" + newPluginName);
                // renameTo reports failure by returning false rather than throwing, so a target
                // that already exists ends in renameFail.
                boolean successUpdatedRename = updatedVersion.renameTo(new File(System.getProperty("user.dir") + "/plugins/" + newPluginName));
                if (successUpdatedRename) {
                    // Unload and load plugin.
                    try {
                        // Unloading first frees the name, so loadPlugin can register the new jar
                        // under it and getPlugin returns the new instance. When it fails, the old
                        // instance would still answer to the name, so nothing is loaded.
                        if (Utils.unload(instance).equals("unload.failed")) {
                            return "&c" + translator.getSentence("updater.unloadLoadFail") + ".";
                        }
                        Bukkit.getPluginManager().loadPlugin(new File(System.getProperty("user.dir") + "/plugins/" + newPluginName));
                        // The fixed name now resolves to the newly loaded jar, because unload
                        // removed the old instance from the lookup map.
                        Plugin updatedPlugin = Bukkit.getPluginManager().getPlugin("UltraEditor");
                        Main.getInstance().getLogger().warning(updatedPlugin.getDescription().getVersion());
                        // Loading alone doesn't start the plugin; enablePlugin runs its startup.
                        Bukkit.getPluginManager().enablePlugin(updatedPlugin);

                        // The leading & code sets the Minecraft text colour: &2 for success, &6
                        // for no update, and &c for every failure branch.
                        return "&2" + translator.getSentence("updater.downloaded").replaceAll("%version%", updater.getVersion()) + ".";
                    } catch (InvalidPluginException | InvalidDescriptionException e) {
                        e.printStackTrace();
                        return "&c" + translator.getSentence("updater.unloadLoadFail") + ".";
                    }
                } else {
                    return "&c" + translator.getSentence("updater.renameFail") + ".";
                }
            } else {
                return "&c" + translator.getSentence("updater.deleteFail") + ".";
            }
        } else if (updater.getResult().equals(Downloader.Result.NO_UPDATE)) {
            return "&6" + translator.getSentence("updater.noNewVersionAvailable") + ".";
        } else if (updater.getResult().equals(Downloader.Result.FAILED)) {
            return "&c" + translator.getSentence("updater.downloadFailed") + ".";
        } else {
            return "&c" + translator.getSentence("updater.unknown") + ".";
        }
    }

    /**
     * Check for updates.
     * @return Map with different keys. code, msg, curVersion and newVersion.
     */
    public static Map<String, String> getVersion() {
        final Translator translator = new Translator();
        final Main instance = Main.getInstance();
        // VERSION_CHECK only compares versions; every branch below fills the same four keys, so
        // callers can read any key whatever the code.
        Downloader updater = new Downloader(instance, 93204, Main.getInstanceFile(), Downloader.UpdateType.VERSION_CHECK, true);
        Map<String, String> response = new HashMap<>();
        if (updater.getResult().equals(Downloader.Result.UPDATE_FOUND)) {
            // Code 0
            response.put("code", "0");
            // Joins four translated lines with line breaks, each with its own colour code, filling
            // in %oldVersion% from the running plugin and %newVersion% from the check.
            response.put("msg", "&2" + translator.getSentence("updater.newVersionAvailable") + ".\n&6" + translator.getSentence("updater.yourVersion").replaceAll("%oldVersion%", instance.getDescription().getVersion()) + ".\n&2" + translator.getSentence("updater.newVersion").replaceAll("%newVersion%", updater.getVersion()) + ".\n&9" + translator.getSentence("updater.runCommand") + ".");
            response.put("curVersion", instance.getDescription().getVersion());
            response.put("newVersion", updater.getVersion());
        } else if (updater.getResult().equals(Downloader.Result.NO_UPDATE)) {
            // Code 1
            response.put("code", "1");
            response.put("msg", "&6" + translator.getSentence("updater.noNewVersionAvailable") + ".");
            response.put("curVersion", instance.getDescription().getVersion());
            response.put("newVersion", updater.getVersion());
        } else if (updater.getResult().equals(Downloader.Result.FAILED)) {
            // Code 2
            response.put("code", "2");
            response.put("msg", "&c" + translator.getSentence("updater.versionCheckFailed") + ".");
            response.put("curVersion", instance.getDescription().getVersion());
            response.put("newVersion", updater.getVersion());
        } else {
            // Code 3
            response.put("code", "3");
            response.put("msg", "&c" + translator.getSentence("updater.unknown") + ".");
            response.put("curVersion", instance.getDescription().getVersion());
            response.put("newVersion", updater.getVersion());
        }
        return response;
    }

    /**
     * Check for updates.
     * @return Message of the version check.
     */
    public static String checkVersion() {
        // Returns the message for whichever code came back, failures included.
        return getVersion().get("msg");
    }
    /**
     * Check for updates on join.
     * @return Update message, or null if no update was found.
     */
    public static String joinCheckVersion() {
        Map<String, String> response = getVersion();
        // getVersion puts a code in every branch, so this lookup always finds one; only code 0, an
        // update found, produces a join message.
        if (response.get("code").equals("0")) {
            // There is an update found.
            return response.get("msg");
        } else {
            // Other return codes are ignored on join.
            return null;
        }
    }
}
