// Stand-in for UltraPermissions (a closed plug-in no registry serves): the stored groups.
package me.TechsCode.UltraPermissions.storage.collection;

import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import me.TechsCode.UltraPermissions.storage.objects.Group;

public class GroupList extends CopyOnWriteArrayList<Group> {
    public Optional<Group> name(String name) {
        return stream().filter(group -> group.getName().equalsIgnoreCase(name)).findFirst();
    }
}
