// Stand-in for UltraPermissions (a closed plug-in no registry serves): a group or user, holding its
// own permissions. As a stored reference it resolves to itself while it is stored.
package me.TechsCode.UltraPermissions.storage.objects;

import java.util.List;
import java.util.Optional;

import me.TechsCode.UltraPermissions.storage.PermissionCreator;
import me.TechsCode.UltraPermissions.storage.collection.PermissionList;
import me.TechsCode.base.storage.Stored;

public abstract class PermissionHolder implements Stored<PermissionHolder> {
    private final String key;
    private String name;
    private String prefix;
    private String suffix;
    private final PermissionList permissions = new PermissionList();

    protected PermissionHolder(String key, String name) {
        this.key = key;
        this.name = name;
    }

    /** The list of the API that stores this holder. */
    protected abstract List<? extends PermissionHolder> storedIn();

    @Override
    public Optional<PermissionHolder> get() {
        return storedIn().contains(this) ? Optional.of(this) : Optional.empty();
    }

    public boolean isGroup() {
        return this instanceof Group;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Optional<String> getPrefix() {
        return Optional.ofNullable(prefix);
    }

    /** null clears it. */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public Optional<String> getSuffix() {
        return Optional.ofNullable(suffix);
    }

    /** null clears it. */
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public PermissionList getPermissions() {
        return permissions;
    }

    public PermissionCreator newPermission(String permission) {
        return new PermissionCreator(this, permission);
    }

    public void remove() {
        storedIn().remove(this);
    }
}
