// Stand-in for UltraPunishments (a closed plug-in no registry serves): gathers a punishment's
// settings and stores it on create(); with a duration (ms) it expires that long after its creation.
package me.TechsCode.UltraPunishments.tools;

import me.TechsCode.UltraPunishments.UltraPunishments;
import me.TechsCode.UltraPunishments.base.networking.NServer;
import me.TechsCode.UltraPunishments.storage.types.IndexedPlayer;
import me.TechsCode.UltraPunishments.storage.types.Punishment;
import me.TechsCode.UltraPunishments.storage.types.PunishmentType;

public class PunishmentCreator {
    private final IndexedPlayer target;
    private final PunishmentType type;
    private IndexedPlayer issuer;
    private String reason;
    private String server;
    private long duration = -1;

    public PunishmentCreator(IndexedPlayer target, PunishmentType type) {
        this.target = target;
        this.type = type;
    }

    public void setIssuer(IndexedPlayer issuer) {
        this.issuer = issuer;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setServer(NServer server) {
        this.server = server.getName();
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public Punishment create() {
        Punishment punishment = new Punishment(target, issuer, type);
        punishment.setReason(reason);
        punishment.setServer(server);
        punishment.setDuration(duration);
        punishment.setExpiry(duration < 0 ? -1 : punishment.getTimeCreated() + duration);
        UltraPunishments.getAPI().getPunishments().add(punishment);
        return punishment;
    }
}
