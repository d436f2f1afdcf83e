// Stand-in for the Bukkit API: a plug-in jar that can't be loaded.
package org.bukkit.plugin;

public class InvalidPluginException extends Exception {
    public InvalidPluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
