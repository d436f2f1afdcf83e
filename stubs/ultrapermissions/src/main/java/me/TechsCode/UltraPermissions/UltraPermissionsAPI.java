// Stand-in for UltraPermissions (a closed plug-in no registry serves): its API, holding the groups
// and users in memory.
package me.TechsCode.UltraPermissions;

import me.TechsCode.UltraPermissions.storage.GroupCreator;
import me.TechsCode.UltraPermissions.storage.collection.GroupList;
import me.TechsCode.UltraPermissions.storage.collection.PermissionList;
import me.TechsCode.UltraPermissions.storage.collection.UserList;
import me.TechsCode.UltraPermissions.storage.objects.Group;

public class UltraPermissionsAPI {
    private final GroupList groups = new GroupList();
    private final UserList users = new UserList();

    public GroupList getGroups() {
        return groups;
    }

    public UserList getUsers() {
        return users;
    }

    /** Every permission of every group and user. */
    public PermissionList getPermissions() {
        PermissionList all = new PermissionList();
        groups.forEach(group -> all.addAll(group.getPermissions()));
        users.forEach(user -> all.addAll(user.getPermissions()));
        return all;
    }

    public GroupCreator newGroup(String name) {
        return () -> {
            Group group = new Group(name);
            groups.add(group);
            return group;
        };
    }
}
