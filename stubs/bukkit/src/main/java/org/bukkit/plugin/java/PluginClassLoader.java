// Stand-in for the Bukkit API: one class loader per plug-in jar. Like a real server, a plug-in sees
// the server's classes first, then its own, then the classes of the other loaded plug-ins.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.SimplePluginManager;

public class PluginClassLoader extends URLClassLoader {
    final File file;
    final PluginDescriptionFile description;
    private final SimplePluginManager manager;
    /** The plug-in made from this jar, set by its constructor; the updater clears both before it closes the loader. */
    JavaPlugin plugin;
    JavaPlugin pluginInit;

    public PluginClassLoader(File file, PluginDescriptionFile description, ClassLoader parent, SimplePluginManager manager) throws IOException {
        super(new URL[] {file.toURI().toURL()}, parent);
        this.file = file;
        this.description = description;
        this.manager = manager;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        try {
            return super.loadClass(name, resolve);
        } catch (ClassNotFoundException notHere) {
            for (PluginClassLoader other : manager.getClassLoaders()) {
                if (other != this) {
                    Class<?> found = other.findOwnClass(name);
                    if (found != null) {
                        return found;
                    }
                }
            }
            throw notHere;
        }
    }

    Class<?> findOwnClass(String name) {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) {
                return loaded;
            }
            try {
                return findClass(name);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }
}
