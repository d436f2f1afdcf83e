// Stand-in for UltraPermissions (a closed plug-in no registry serves): a permission group.
package me.TechsCode.UltraPermissions.storage.objects;

import java.util.Optional;

public class Group {
    private String key;
    private String name;
    private String prefix;
    private String suffix;
    private String server;
    private String world;
    private int priority;
    private boolean isDefault;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public Optional<String> getPrefix() {
        return Optional.ofNullable(prefix);
    }

    public Optional<String> getSuffix() {
        return Optional.ofNullable(suffix);
    }

    public Optional<String> getServer() {
        return Optional.ofNullable(server);
    }

    public Optional<String> getWorld() {
        return Optional.ofNullable(world);
    }

    public int getPriority() {
        return priority;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
