// Stand-in for the Bukkit API: a command that a plug-in declares in its plugin.yml.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
        this.usage = usage == null ? "/" + name : usage.replace("<command>", name);
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws for a disabled plugin and uses the plugin itself when no executor is set.
        if (!owningPlugin.isEnabled() || executor == null) {
            sender.sendMessage("Unknown command.");
            return false;
        }
        boolean done = executor.onCommand(sender, this, label, args);
        if (!done) {
            sender.sendMessage(usage);
        }
        return done;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> offered = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return offered == null ? new ArrayList<>() : offered;
    }
}
