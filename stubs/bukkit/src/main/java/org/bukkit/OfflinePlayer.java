// Stand-in for the Bukkit API: a player known to the server, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOp();

    void setOp(boolean value);

    boolean isWhitelisted();

    void setWhitelisted(boolean value);
}
