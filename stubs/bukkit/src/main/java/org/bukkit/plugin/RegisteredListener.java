// Stand-in for the Bukkit API: one @EventHandler method of a plug-in's listener.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public class RegisteredListener {
    private final Listener listener;
    private final Method method;
    private final Plugin plugin;
    final long order;

    public RegisteredListener(Listener listener, Method method, Plugin plugin, long order) {
        this.listener = listener;
        this.method = method;
        this.plugin = plugin;
        this.order = order;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public void callEvent(Event event) {
        try {
            method.invoke(listener, event);
        } catch (InvocationTargetException e) {
            // A handler's exception is logged right here; Bukkit instead throws EventException,
            // which its plug-in manager then logs.
            plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
