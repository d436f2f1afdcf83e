// Stand-in for UltraPunishments (a closed plug-in no registry serves): a player who has joined the
// server.
package me.TechsCode.UltraPunishments.storage.types;

import java.util.UUID;

public class IndexedPlayer {
    private final UUID uuid;
    private final String name;

    public IndexedPlayer(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }
}
