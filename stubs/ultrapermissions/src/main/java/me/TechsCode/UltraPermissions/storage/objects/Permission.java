// Stand-in for UltraPermissions (a closed plug-in no registry serves): a permission of a group or user.
package me.TechsCode.UltraPermissions.storage.objects;

import java.util.Optional;

public class Permission {
    private int key;
    private String id;
    private String name;
    private boolean positive = true;
    private String world;
    private String server;
    private long expiration;

    public int getKey() {
        return key;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Optional<String> getWorld() {
        return Optional.ofNullable(world);
    }

    public Optional<String> getServer() {
        return Optional.ofNullable(server);
    }

    public boolean isPositive() {
        return positive;
    }

    public boolean isBungeePermission() {
        return false;
    }

    public long getExpiration() {
        return expiration;
    }

    public boolean isPermanent() {
        return expiration == 0;
    }

    public boolean isExpired() {
        return !isPermanent() && expiration < System.currentTimeMillis();
    }
}
