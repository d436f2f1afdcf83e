// Stand-in for UltraPermissions (a closed plug-in no registry serves): makes a new group.
package me.TechsCode.UltraPermissions.storage;

import me.TechsCode.UltraPermissions.storage.objects.Group;

public interface GroupCreator {
    /** Stores the new group and returns it. */
    Group create();
}
