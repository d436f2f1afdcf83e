// Stand-in for UltraPunishments (a closed plug-in no registry serves): a warning; its state tells
// whether the target has seen it and whether it kicks.
package me.TechsCode.UltraPunishments.storage.types;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class Warning extends PlayerEntry {
    private String reason;
    private String server;
    private final Map<String, Boolean> state = new ConcurrentHashMap<>();

    public Warning(IndexedPlayer target, IndexedPlayer issuer, String server, String reason, boolean kick) {
        super(target, issuer);
        this.server = server;
        this.reason = reason;
        state.put("seen", false);
        state.put("kick", kick);
    }

    public String getReason() {
        return reason;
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

    public Map<String, Boolean> getState() {
        return state;
    }

    public void setSeen(boolean seen) {
        state.put("seen", seen);
    }
}
