// Stand-in for UltraPermissions (a closed plug-in no registry serves): builds a permission of a
// group or user; nothing is stored until create().
package me.TechsCode.UltraPermissions.storage;

import me.TechsCode.UltraPermissions.storage.objects.Permission;
import me.TechsCode.UltraPermissions.storage.objects.PermissionHolder;

public class PermissionCreator {
    private final Permission permission;

    public PermissionCreator(PermissionHolder holder, String name) {
        permission = new Permission(holder, name);
    }

    /** A time in ms; 0 = permanent. */
    public void setExpiration(long expiration) {
        permission.setExpiration(expiration);
    }

    public void setPositive(boolean positive) {
        permission.setPositive(positive);
    }

    public void setWorld(String world) {
        permission.setWorld(world);
    }

    public void setServer(String server) {
        permission.setServer(server);
    }

    public Permission create() {
        permission.getHolder().getPermissions().add(permission);
        return permission;
    }
}
