// Stand-in for UltraPunishments (a closed plug-in no registry serves): a mute, ban or freeze.
// Durations and times are in ms; -1 stands for a permanent punishment.
package me.TechsCode.UltraPunishments.storage.types;

import java.util.Optional;

public class Punishment extends PlayerEntry {
    private PunishmentType type;
    private String reason;
    private String server;
    private long duration = -1;
    private long expiry = -1;

    public Punishment(IndexedPlayer target, IndexedPlayer issuer, PunishmentType type) {
        super(target, issuer);
        this.type = type;
    }

    public PunishmentType getType() {
        return type;
    }

    public void setType(PunishmentType type) {
        this.type = type;
    }

    public Optional<String> getReason() {
        return Optional.ofNullable(reason);
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Optional<String> getServer() {
        return Optional.ofNullable(server);
    }

    public void setServer(String server) {
        this.server = server;
    }

    public long getFullDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getExpiry() {
        return expiry;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    /** What is left until the expiry, 0 once it is past, -1 when permanent. */
    public long getLeftDuration() {
        return expiry < 0 ? -1 : Math.max(0, expiry - System.currentTimeMillis());
    }
}
