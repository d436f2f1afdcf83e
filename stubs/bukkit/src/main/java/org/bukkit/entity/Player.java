// Stand-in for the Bukkit API: an online player.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {
    Location getLocation();

    boolean isValid();

    void kickPlayer(String message);
}
