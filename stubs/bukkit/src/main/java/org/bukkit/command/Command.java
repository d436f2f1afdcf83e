// Stand-in for the Bukkit API: a command by its name.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private CommandMap registeredTo;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);

    /**
     * Always returns true, unlike Bukkit, which refuses while the command is registered to another
     * map.
     */
    public boolean register(CommandMap map) {
        registeredTo = map;
        return true;
    }

    public boolean unregister(CommandMap map) {
        if (registeredTo != map) {
            return false;
        }
        registeredTo = null;
        return true;
    }
}
