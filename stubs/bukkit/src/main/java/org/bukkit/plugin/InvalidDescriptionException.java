// Stand-in for the Bukkit API: a plugin.yml that is missing or lacks a required field.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) {
        super(message);
    }
}
