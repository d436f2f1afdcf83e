/*
 * Offers completions for /ultraeditor. While the first argument is being typed it returns all nine
 * subcommand names. For any later argument it offers "confirm" when the first argument is
 * "update", and an empty list otherwise.
 */
package org.zentatec.ultraeditor.main.commands;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class tabCompleter implements TabCompleter {
    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        if(cmd.getName().equalsIgnoreCase("ultraeditor")) {

            // Bukkit passes the partly typed argument as the last element, so a length of 1 means
            // the first argument is still being typed.
            if(args.length > 1) {
                // This match is case-sensitive, unlike the handler, so "UPDATE" gets no
                // suggestion. "confirm" is offered at the third position and beyond too.
                if(args[0].equals("update")){
                    List<String> arguments = new ArrayList<>();
                    arguments.add("confirm");
                    return arguments;
                }

                return new ArrayList<>();
            } else {
                List<String> arguments = new ArrayList<>();
                arguments.add("getauth");
                arguments.add("newauth");
                arguments.add("reload");
                arguments.add("info");
                arguments.add("help");
                arguments.add("editor");
                arguments.add("verify");
                arguments.add("update");
                arguments.add("autoconfig");
                return arguments;
            }
        }
        // Returning null lets Bukkit fall back to its default completion of online player names.
        return null;
    }
}
