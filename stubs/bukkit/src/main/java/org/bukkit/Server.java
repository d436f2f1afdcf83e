// Stand-in for the Bukkit API: the server that hosts the plug-ins (see stubserver.StubServer).
package org.bukkit;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only a few of the methods of Bukkit's Server interface.
 */
public interface Server {
    Logger getLogger();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    PluginCommand getPluginCommand(String name);

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    OfflinePlayer getOfflinePlayer(UUID id);

    OfflinePlayer getOfflinePlayer(String name);

    OfflinePlayer[] getOfflinePlayers();

    Set<OfflinePlayer> getOperators();

    Set<OfflinePlayer> getWhitelistedPlayers();

    boolean hasWhitelist();

    void setWhitelist(boolean value);
}
