/*
 * Runs the /ultraeditor command for players only. The constructor registers the handler as the
 * command's executor and a tabCompleter as its completer. onCommand then dispatches on the
 * lowercased first argument, and each subcommand is allowed for operators or for holders of its
 * own permission node. Replies join a Translator sentence with &-colour codes that are translated
 * before sending. Subcommands touch the plugin config (the auth key), reload the HttpRouter, call
 * Functions helpers for remote requests, and use the updater Utils.
 */
package org.zentatec.ultraeditor.main.commands;

import java.io.IOException;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.HttpRouter;
import org.zentatec.ultraeditor.main.Main;
import org.zentatec.ultraeditor.main.translations.Translator;
import org.zentatec.ultraeditor.main.updater.Utils;

public class handler implements CommandExecutor {

    /**
     * Used for command registration, reading and saving the config, and reading plugin.yml details
     * in the info reply.
     */
    private Main plugin;

    /**
     * A single router instance lives as long as this handler, and only the reload subcommand uses
     * it.
     */
    HttpRouter router = new HttpRouter();
    Translator translator = new Translator();

    public handler(Main plugin) {
        this.plugin = plugin;

        // getCommand returns null if plugin.yml does not declare "ultraeditor", which would make
        // both of these calls throw during construction.
        plugin.getCommand("ultraeditor").setExecutor(this);
        plugin.getCommand("ultraeditor").setTabCompleter(new tabCompleter());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String alias, String[] args) {
        // Returning false makes Bukkit print the command's usage text, so console senders get that
        // instead of a reply.
        if (!(sender instanceof Player)) {
            return false;
        }
        Player p = (Player)sender;

        // cmd.getName() is the registered command name, so any alias that was typed still passes
        // this check.
        if (!cmd.getName().equalsIgnoreCase("ultraeditor")) {
            return false;
        }

        // Returning true after the two hint lines stops Bukkit from also printing its usage text.
        if (args == null || args.length == 0) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&bUltraEditor&7] &9" + translator.getSentence("command.notArgs") + "."));
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&bUltraEditor&7] &9" + translator.getSentence("command.help") + "."));
            return true;
        }

        // Lowercasing lets "GetAuth" or "GETAUTH" match. Every branch below returns true, so usage
        // text is never shown from here on.
        switch (args[0].toLowerCase()) {
            case "getauth":
                // Operator status is checked first, so operators pass without holding the node.
                if(p.isOp() || p.hasPermission("ultraeditor.getauth")) {
                    // The key from Functions.GetAuth is appended as-is to the copy link shown to
                    // the player.
                    String authKey = Functions.GetAuth();
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&bUltraEditor&7] &9" + translator.getSentence("command.getAuth") + ":"));
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&2https://webpanel.example/copy?text=" + authKey));
                } else {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&c" + translator.getSentence("command.noPermission") + "."));
                }
                return true;
            case "newauth":
                if(p.isOp() || p.hasPermission("ultraeditor.newauth")) {
                    // The new key is stored under "auth" and written to disk by saveConfig before
                    // the player sees it. For example, a generated value R becomes config auth: R
                    // and the link ends in text=R.
                    String randomString = new Functions().randomString();
                    plugin.getConfig().set("auth", randomString);
                    plugin.saveConfig();

                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&bUltraEditor&7] &9" + translator.getSentence("command.keyRegenerated") + "."));
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&bUltraEditor&7] &9" + translator.getSentence("command.newKey") + ":"));
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&2https://webpanel.example/copy?text=" + randomString));
                } else {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&c" + translator.getSentence("command.noPermission") + "."));
                }
                return true;
            case "reload":
                if(p.isOp() || p.hasPermission("ultraeditor.reload")) {
                    // The config is reloaded and confirmed first, so the player still gets the
                    // config message even if the router reload below fails.
                    plugin.reloadConfig();
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&bUltraEditor&7] &9" + translator.getSentence("command.configReload") + "."));

                    //Reload api
                    try {
                        router.reload();
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&bUltraEditor&7] &9" + translator.getSentence("command.apiReloaded") + "."));
                    } catch (IOException e) {
                        // Only router.reload can throw here. The stack trace goes to the server
                        // log and the player gets the translated error.
                        e.printStackTrace();
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&bUltraEditor&7] &c" + translator.getSentence("command.apiErrorReloading") + "."));
                    }
                } else {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&c" + translator.getSentence("command.noPermission") + "."));
                }
                return true;
            case "info":
                if(p.isOp() || p.hasPermission("ultraeditor.info")) {
                    // Version, authors and website come from plugin.yml. getAuthors is a List, so
                    // it prints with brackets, for example [A, B], and a missing website prints as
                    // null.
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&bUltraEditor&7] &9" + translator.getSentence("command.version") + ":&2 "+plugin.getDescription().getVersion()+""));
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&bUltraEditor&7] &9" + translator.getSentence("command.author") + ":&2 "+plugin.getDescription().getAuthors()+""));
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&bUltraEditor&7] &9" + translator.getSentence("command.website") + ":&2 "+plugin.getDescription().getWebsite()+""));
                } else {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&c" + translator.getSentence("command.noPermission") + "."));
                }
                return true;
            case "help":
                // Help is gated by ultraeditor.use rather than a help-specific node, and it lists
                // only getauth, newauth, reload, info, help and editor.
                if(p.isOp() || p.hasPermission("ultraeditor.use")) {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&bUltraEditor&7] &9Commands:"));
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "/ultraeditor getauth &6- "+translator.getSentence("command.help.getAuth") + "."));
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "/ultraeditor newauth &6- "+translator.getSentence("command.help.newauth") + "."));
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "/ultraeditor reload &6- "+translator.getSentence("command.help.reload") + "."));
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "/ultraeditor info &6- "+translator.getSentence("command.help.info") + "."));
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "/ultraeditor help &6- "+translator.getSentence("command.help.help") + "."));
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "/ultraeditor editor &6- "+translator.getSentence("command.help.editor") + "."));
                } else {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&c" + translator.getSentence("command.noPermission") + "."));
                }
                return true;
            case "editor":
                if(p.isOp() || p.hasPermission("ultraeditor.editor")) {
                    // Shows two fixed panel links, and they do not depend on any config value.
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6" + translator.getSentence("command.editor") + ":"));
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&2https://web.webpanel.example/"));
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&2https://beta.webpanel.example/"));
                } else {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&c" + translator.getSentence("command.noPermission") + "."));
                }
                return true;
            case "verify":
                if(p.isOp() || p.hasPermission("ultraeditor.verify")) {
                    try {
                        // Any exception below is printed to the log, and the player gets the
                        // generic error.
                        final String response = Functions.getHTML("https://crons.webpanel.example/validateUser.php?method=validateUser&name="+p.getName()+"&uuid="+p.getUniqueId()+"");

                        // The reply is matched exactly and case-sensitively against four status
                        // words. Any other text, including one with trailing whitespace, is passed
                        // to SendDebug and the player gets the generic error.
                        if(response.equals("success")){
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&bUltraEditor&7] &9" + translator.getSentence("command.verify.success") + "."));
                        } else if (response.equals("usernotfound")) {
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&bUltraEditor&7] &9" + translator.getSentence("command.verify.userNotFound") + "."));
                        } else if (response.equals("useralreadyverified")) {
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&bUltraEditor&7] &9" + translator.getSentence("command.verify.userAlreadyVerified") + "."));
                        } else if (response.equals("usernotwaitingforverification")) {
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&bUltraEditor&7] &9" + translator.getSentence("command.verify.userNotWaiting") + "."));
                        } else {
                            Functions.SendDebug(response);
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&bUltraEditor&7] &9" + translator.getSentence("command.verify.error") + "."));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&bUltraEditor&7] &9" + translator.getSentence("command.verify.error") + "."));
                    }
                } else {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&c" + translator.getSentence("command.noPermission") + "."));
                }
                return true;
            case "update":
                if(p.isOp() || p.hasPermission("ultraeditor.update")) {
                    // With no second argument only the version check runs. "confirm" triggers the
                    // download. Any other second argument, such as "/ultraeditor update now",
                    // sends nothing at all.
                    if (args.length > 1) {
                        if (args[1].toLowerCase().equals("confirm")) {
                            // The reply text from updatePlugin is shown as returned, so its
                            // wording comes from Utils and not from the Translator.
                            final String responseDownload = Utils.updatePlugin();
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&bUltraEditor&7] &9" + responseDownload));
                            //Update plugin
                        }
                    } else {
                        //Send check update message
                        final String responseCheck = Utils.checkVersion();
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&bUltraEditor&7] &9" + responseCheck));
                    }
                } else {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&c" + translator.getSentence("command.noPermission") + "."));
                }
                return true;
            case "autoconfig":
                if(p.isOp() || p.hasPermission("ultraeditor.autoconfig")) {
                    // The literal "error" means failure. Any other returned value is treated as
                    // the new server id and placed in the claim link, for example id=abc for
                    // "abc".
                    String response = Functions.createServer();
                    if(response.equals("error")) {
                        // These autoconfig messages are fixed English strings and do not go
                        // through the Translator.
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&bUltraEditor&7] &9Something went wrong auto creating your server. Please do a manual setup."));
                    } else {
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&bUltraEditor&7] &9Server successfully set up server."));
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&bUltraEditor&7] &9Go to the url listed below to claim your server."));
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7&2https://web.webpanel.example/claimserver?id="+response+""));
                    }
                } else {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&c" + translator.getSentence("command.noPermission") + "."));
                }
                return true;
            default:
                // p and sender are the same object here. Unknown subcommands get no permission
                // check.
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&c" + translator.getSentence("command.invalid") + "."));
                return true;
        }
    }
}
