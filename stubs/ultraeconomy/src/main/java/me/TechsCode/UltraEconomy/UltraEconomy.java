// Stand-in for the UltraEconomy plug-in (closed, no registry serves it): currencies and an account
// for every player who has joined the server, kept in memory.
package me.TechsCode.UltraEconomy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

import me.TechsCode.UltraEconomy.objects.Accounts;
import me.TechsCode.UltraEconomy.objects.Currencies;

public class UltraEconomy extends JavaPlugin implements Listener {
    private static UltraEconomy api;
    private final Currencies currencies = new Currencies();
    private final Accounts accounts = new Accounts();

    public static UltraEconomy getAPI() {
        return api;
    }

    @Override
    public void onEnable() {
        api = this;
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            accounts.open(player);
        }
        Bukkit.getPluginManager().registerEvents(this, this);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        accounts.open(event.getPlayer());
    }

    public Currencies getCurrencies() {
        return currencies;
    }

    public Accounts getAccounts() {
        return accounts;
    }
}
