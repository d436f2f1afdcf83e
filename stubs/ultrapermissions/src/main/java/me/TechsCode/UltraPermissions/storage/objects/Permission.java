// Stand-in for UltraPermissions (a closed plug-in no registry serves): a permission of a group or
// user, with a key unique among all permissions.
package me.TechsCode.UltraPermissions.storage.objects;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class Permission {
    private static final AtomicInteger KEYS = new AtomicInteger();

    private final int key = KEYS.incrementAndGet();
    private final String id = UUID.randomUUID().toString();
    private final PermissionHolder holder;
    private String name;
    private boolean positive = true;
    private String world;
    private String server;
    private long expiration;

    public Permission(PermissionHolder holder, String name) {
        this.holder = holder;
        this.name = name;
    }

    public int getKey() {
        return key;
    }

    public String getId() {
        return id;
    }

    public PermissionHolder getHolder() {
        return holder;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isPositive() {
        return positive;
    }

    public void setPositive(boolean positive) {
        this.positive = positive;
    }

    public Optional<String> getWorld() {
        return Optional.ofNullable(world);
    }

    /** null clears it. */
    public void setWorld(String world) {
        this.world = world;
    }

    public Optional<String> getServer() {
        return Optional.ofNullable(server);
    }

    /** null clears it. */
    public void setServer(String server) {
        this.server = server;
    }

    /** The stand-in server is no BungeeCord proxy, so no permission is a Bungee permission. */
    public boolean isBungeePermission() {
        return false;
    }

    /** A time in ms; 0 = permanent. */
    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public boolean isPermanent() {
        return expiration == 0;
    }

    public boolean isExpired() {
        return !isPermanent() && expiration < System.currentTimeMillis();
    }

    public void remove() {
        holder.getPermissions().remove(this);
    }
}
