// Stand-in for UltraPermissions (a closed plug-in no registry serves): the stored users.
package me.TechsCode.UltraPermissions.storage.collection;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import me.TechsCode.UltraPermissions.storage.objects.User;

public class UserList extends CopyOnWriteArrayList<User> {
    public Optional<User> name(String name) {
        return stream().filter(user -> user.getName().equalsIgnoreCase(name)).findFirst();
    }

    public Optional<User> uuid(UUID uuid) {
        return stream().filter(user -> user.getUuid().equals(uuid)).findFirst();
    }
}
