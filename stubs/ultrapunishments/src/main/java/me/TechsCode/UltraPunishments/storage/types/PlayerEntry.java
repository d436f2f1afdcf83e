// Stand-in for UltraPunishments (a closed plug-in no registry serves): an entry about a target
// player, made by an issuer (a player, or the console when none is given), at a time in ms.
package me.TechsCode.UltraPunishments.storage.types;

import java.util.Optional;

import me.TechsCode.base.storage.Stored;

public abstract class PlayerEntry extends Entry {
    private final IndexedPlayer target;
    private final IndexedPlayer issuer;
    private final long timeCreated = System.currentTimeMillis();

    protected PlayerEntry(IndexedPlayer target, IndexedPlayer issuer) {
        this.target = target;
        this.issuer = issuer;
    }

    public Stored<IndexedPlayer> getTarget() {
        return () -> Optional.ofNullable(target);
    }

    public Stored<IndexedPlayer> getIssuer() {
        return () -> Optional.ofNullable(issuer);
    }

    public String getIssuerName() {
        return issuer == null ? "Console" : issuer.getName();
    }

    public long getTimeCreated() {
        return timeCreated;
    }
}
