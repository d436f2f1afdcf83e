// Stand-in for UltraPermissions (a closed plug-in no registry serves): a list of permissions. It
// iterates over a snapshot, so permissions can be removed while it is iterated.
package me.TechsCode.UltraPermissions.storage.collection;

import java.util.concurrent.CopyOnWriteArrayList;

import me.TechsCode.UltraPermissions.storage.objects.Permission;

public class PermissionList extends CopyOnWriteArrayList<Permission> {
    /** The permissions with this key. */
    public PermissionList key(int key) {
        PermissionList found = new PermissionList();
        forEach(permission -> {
            if (permission.getKey() == key) {
                found.add(permission);
            }
        });
        return found;
    }
}
