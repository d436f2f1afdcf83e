// Stand-in for UltraPermissions (a closed plug-in no registry serves): the user of a player who has
// joined the server, with its own permissions and its groups, each until an expiry.
package me.TechsCode.UltraPermissions.storage.objects;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import me.TechsCode.UltraPermissions.UltraPermissions;
import me.TechsCode.UltraPermissions.storage.collection.PermissionList;
import me.TechsCode.base.storage.Stored;

public class User extends PermissionHolder {
    private final UUID uuid;
    private boolean superadmin;
    /** Group to expiry, a time in ms; 0 = permanent. */
    private final Map<Group, Long> groups = new LinkedHashMap<>();

    public User(UUID uuid, String name) {
        super(uuid.toString(), name);
        this.uuid = uuid;
    }

    @Override
    protected List<User> storedIn() {
        return UltraPermissions.getAPI().getUsers();
    }

    public UUID getUuid() {
        return uuid;
    }

    public boolean isSuperadmin() {
        return superadmin;
    }

    public void setSuperadmin(boolean superadmin) {
        this.superadmin = superadmin;
    }

    /** The user's own permissions, beside those its groups give. */
    public PermissionList getAdditionalPermissions() {
        return getPermissions();
    }

    public void addGroup(Group group) {
        addGroup(group, 0);
    }

    public void addGroup(Group group, long expiry) {
        groups.put(group, expiry);
    }

    public void removeGroup(Group group) {
        groups.remove(group);
    }

    /** The groups that still exist and have not expired. */
    public List<Group> getActiveGroups() {
        long now = System.currentTimeMillis();
        return groups.entrySet().stream()
            .filter(entry -> entry.getKey().get().isPresent() && (entry.getValue() == 0 || entry.getValue() > now))
            .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    /** The expiry of the user's membership of the group; 0 when permanent or not a member. */
    public long getGroupExpiry(Stored<Group> group) {
        return group.get().map(groups::get).orElse(0L);
    }
}
