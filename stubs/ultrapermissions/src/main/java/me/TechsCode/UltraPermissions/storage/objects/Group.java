// Stand-in for UltraPermissions (a closed plug-in no registry serves): a permission group. Once
// removed, its stored references stop resolving, so users and inheriting groups lose it.
package me.TechsCode.UltraPermissions.storage.objects;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import me.TechsCode.UltraPermissions.UltraPermissions;
import me.TechsCode.base.item.XMaterial;
import me.TechsCode.base.storage.Stored;

public class Group extends PermissionHolder {
    private String server;
    private String world;
    private int priority = 1;
    private boolean isDefault;
    private XMaterial icon;
    private final List<Stored<Group>> inherited = new CopyOnWriteArrayList<>();

    public Group(String name) {
        super(UUID.randomUUID().toString(), name);
    }

    @Override
    protected List<Group> storedIn() {
        return UltraPermissions.getAPI().getGroups();
    }

    public Stored<Group> toStored() {
        return () -> get().map(Group.class::cast);
    }

    public Optional<String> getServer() {
        return Optional.ofNullable(server);
    }

    /** null clears it. */
    public void setServer(String server) {
        this.server = server;
    }

    public Optional<String> getWorld() {
        return Optional.ofNullable(world);
    }

    /** null clears it. */
    public void setWorld(String world) {
        this.world = world;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void setIcon(XMaterial icon) {
        this.icon = icon;
    }

    public List<Stored<Group>> getInheritedGroups() {
        return inherited;
    }

    /** The inherited groups that still exist. */
    public List<Group> getActiveInheritedGroups() {
        return inherited.stream().map(Stored::get).flatMap(Optional::stream).collect(Collectors.toList());
    }

    public void addInheritance(Group group) {
        if (!getActiveInheritedGroups().contains(group)) {
            inherited.add(group.toStored());
        }
    }

    public void removeInheritance(Group group) {
        inherited.removeIf(stored -> stored.get().orElse(null) == group);
    }
}
