// Stand-in for the Bukkit API: the server's commands, each under its name and "prefix:name".
package org.bukkit.command;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new ConcurrentHashMap<>();

    /**
     * Ignores aliases and never calls command.register(this); Bukkit does both.
     */
    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String name = command.getName().toLowerCase();
        knownCommands.put(fallbackPrefix.toLowerCase() + ":" + name, command);
        boolean free = !knownCommands.containsKey(name);
        if (free) {
            knownCommands.put(name, command);
        }
        return free;
    }

    @Override
    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase());
    }
}
