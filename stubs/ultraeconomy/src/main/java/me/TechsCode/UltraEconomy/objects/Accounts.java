// Stand-in for UltraEconomy (closed): the players' accounts, in the order they were opened.
package me.TechsCode.UltraEconomy.objects;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.OfflinePlayer;

public class Accounts implements Iterable<Account> {
    private final List<Account> list = new CopyOnWriteArrayList<>();

    public Optional<Account> uuid(UUID uuid) {
        return list.stream().filter(account -> account.getUuid().equals(uuid)).findFirst();
    }

    /** Opens an account for the player unless one is open already. */
    public synchronized void open(OfflinePlayer player) {
        if (uuid(player.getUniqueId()).isEmpty()) {
            list.add(new Account(player.getUniqueId(), player.getName()));
        }
    }

    @Override
    public Iterator<Account> iterator() {
        return list.iterator();
    }
}
