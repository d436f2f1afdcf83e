// Stand-in for UltraPunishments (a closed plug-in no registry serves): every player who has joined
// the server, by UUID.
package me.TechsCode.UltraPunishments.tools;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

import me.TechsCode.UltraPunishments.storage.types.IndexedPlayer;

public class PlayerIndexes {
    private final Map<UUID, IndexedPlayer> players = new ConcurrentHashMap<>();

    public void index(OfflinePlayer player) {
        players.put(player.getUniqueId(), new IndexedPlayer(player.getUniqueId(), player.getName()));
    }

    public Optional<IndexedPlayer> get(UUID uuid) {
        return Optional.ofNullable(players.get(uuid));
    }
}
