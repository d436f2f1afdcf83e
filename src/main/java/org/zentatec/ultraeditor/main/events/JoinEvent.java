/*
 * Whenever a player joins who is an operator or holds the ultraeditor.update permission,
 * Utils.joinCheckVersion is asked for a version notice; a non-null answer is sent to that player
 * behind a colored plugin prefix.
 */
package org.zentatec.ultraeditor.main.events;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.zentatec.ultraeditor.main.updater.Utils;

public class JoinEvent implements Listener {
    public static Server plugin;

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();

        if(p.isOp() || p.hasPermission("ultraeditor.update")) {
            String response = Utils.joinCheckVersion();

            if(response != null) {
                event.getPlayer().sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&bUltraEditor&7] &9" + response));
            }
        }
    }
}
