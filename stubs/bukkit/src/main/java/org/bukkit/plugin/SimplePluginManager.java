// Stand-in for the Bukkit API: the server's plug-in manager. updater/Utils of UltraEditor reads the
// fields plugins, lookupNames, listeners and commandMap by reflection, so they are declared here.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;

public final class SimplePluginManager implements PluginManager {
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Plugin> lookupNames = new ConcurrentHashMap<>();
    private final Map<Class<? extends Event>, SortedSet<RegisteredListener>> listeners = new ConcurrentHashMap<>();
    private final SimpleCommandMap commandMap;
    private final Logger logger;
    private final AtomicLong listenerOrder = new AtomicLong();

    public SimplePluginManager(SimpleCommandMap commandMap, Logger logger) {
        this.commandMap = commandMap;
        this.logger = logger;
    }

    @Override
    public Plugin getPlugin(String name) {
        return lookupNames.get(name);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    /** The class loaders of the loaded plug-ins, through which each plug-in sees the others' classes. */
    public List<PluginClassLoader> getClassLoaders() {
        List<PluginClassLoader> loaders = new ArrayList<>();
        for (Plugin plugin : plugins) {
            loaders.add((PluginClassLoader) plugin.getClass().getClassLoader());
        }
        return loaders;
    }

    @Override
    public Plugin loadPlugin(File file) throws InvalidPluginException, InvalidDescriptionException {
        PluginDescriptionFile description;
        try (JarFile jar = new JarFile(file)) {
            ZipEntry entry = jar.getEntry("plugin.yml");
            if (entry == null) {
                throw new InvalidDescriptionException(file.getName() + " holds no plugin.yml");
            }
            try (InputStream stream = jar.getInputStream(entry)) {
                description = new PluginDescriptionFile(stream);
            }
        } catch (IOException e) {
            throw new InvalidPluginException("Cannot read " + file, e);
        }
        if (lookupNames.containsKey(description.getName())) {
            throw new InvalidPluginException("A plug-in named " + description.getName() + " is loaded already", null);
        }
        Plugin plugin;
        try {
            PluginClassLoader loader = new PluginClassLoader(file, description, getClass().getClassLoader(), this);
            plugin = (Plugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | IOException | ClassCastException e) {
            throw new InvalidPluginException("Cannot load the main class of " + file, e);
        }
        plugins.add(plugin);
        lookupNames.put(description.getName(), plugin);
        // Commands are registered as soon as the jar loads; Bukkit registers a plug-in's commands
        // when it enables that plug-in.
        description.getCommands().forEach((name, settings) -> {
            Object usage = settings.get("usage");
            commandMap.register(description.getName(), new PluginCommand(name, usage == null ? null : usage.toString(), plugin));
        });
        return plugin;
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        logger.info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        logger.info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        // Disabling only flips the enabled flag; Bukkit also cancels the plug-in's scheduled tasks
        // and unregisters its listeners.
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, and a disabled plug-in is accepted; Bukkit also takes
        // non-public declared methods and rejects registration from a plug-in that is not enabled.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
                listeners.computeIfAbsent(type, t -> new ConcurrentSkipListSet<>(Comparator.comparingLong(r -> r.order)))
                    .add(new RegisteredListener(listener, method, plugin, listenerOrder.incrementAndGet()));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        // Handlers run purely in registration order, with no EventPriority; Bukkit runs them
        // grouped by priority.
        SortedSet<RegisteredListener> registered = listeners.get(event.getClass());
        if (registered != null) {
            for (RegisteredListener listener : registered) {
                if (listener.getPlugin().isEnabled()) {
                    listener.callEvent(event);
                }
            }
        }
    }
}
