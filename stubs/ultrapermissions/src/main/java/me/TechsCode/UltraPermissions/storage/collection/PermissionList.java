// Stand-in for UltraPermissions (a closed plug-in no registry serves): a list of permissions.
package me.TechsCode.UltraPermissions.storage.collection;

import java.util.concurrent.CopyOnWriteArrayList;

import me.TechsCode.UltraPermissions.storage.objects.Permission;

public class PermissionList extends CopyOnWriteArrayList<Permission> {
}
