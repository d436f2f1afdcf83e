// Stand-in for UltraPunishments (a closed plug-in no registry serves): a named preset for
// punishments. The duration is in ms; -1 stands for permanent.
package me.TechsCode.UltraPunishments.storage.types;

import java.util.Optional;

public class Template extends Entry {
    private String name;
    private PunishmentType type;
    private String reason;
    private String icon = "PAPER";
    private long duration = -1;

    public Template(String name, PunishmentType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
