/*
 * Builds a JSON object holding the world name and x, y, z of the player with the given UUID, or an
 * empty object when no such player is online.
 */
package org.zentatec.ultraeditor.main.routs.server.get;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.json.simple.JSONObject;

/**
 * The location of an online player, for the location field of getOnlinePlayers.
 */
public class getLocation {

    public JSONObject locationOf(UUID uuid) {
        JSONObject obj = new JSONObject();
        Player p = Bukkit.getPlayer(uuid);
        if (p != null) {
            Location location = p.getLocation();
            obj.put("world", location.getWorld().getName());
            obj.put("x", location.getX());
            obj.put("y", location.getY());
            obj.put("z", location.getZ());
        }
        return obj;
    }
}
