// Stand-in for a Minecraft server's player: a player known to the stand-in server, online or not.
// Operators have every permission; other players have none.
package stubserver;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;

class StubPlayer implements Player {
    private final StubServer server;
    private final UUID id;
    private final String name;
    volatile boolean online;
    volatile boolean seen;
    private volatile boolean op;
    private volatile boolean whitelisted;
    volatile Location location;

    StubPlayer(StubServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean value) {
        op = value;
    }

    @Override
    public boolean isWhitelisted() {
        return whitelisted;
    }

    @Override
    public void setWhitelisted(boolean value) {
        whitelisted = value;
    }

    @Override
    public boolean hasPermission(String node) {
        // Every node follows op alone; on Bukkit a node's default can grant it to players who are
        // not operators.
        return op;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[to " + name + "] " + message);
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public boolean isValid() {
        return online;
    }

    @Override
    public void kickPlayer(String message) {
        if (online) {
            // Kicking fires no PlayerKickEvent or PlayerQuitEvent here, unlike Bukkit.
            online = false;
            server.print("[kick " + name + "] " + message);
        }
    }
}
