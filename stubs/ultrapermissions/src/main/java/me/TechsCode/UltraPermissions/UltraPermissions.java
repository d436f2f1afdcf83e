// Stand-in for UltraPermissions (a closed plug-in no registry serves): the plug-in. It keeps groups,
// users and permissions in memory, makes a user for every player who has joined the server, and
// writes its settings registry to plugins/UltraPermissions/Registry.json on enable.
package me.TechsCode.UltraPermissions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.Level;

import com.google.gson.JsonObject;

import me.TechsCode.UltraPermissions.storage.objects.User;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class UltraPermissions extends JavaPlugin implements Listener {
    private static UltraPermissionsAPI api;

    public static UltraPermissionsAPI getAPI() {
        return api;
    }

    @Override
    public void onEnable() {
        api = new UltraPermissionsAPI();
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            addUser(player);
        }
        Bukkit.getPluginManager().registerEvents(this, this);

        JsonObject registry = new JsonObject();
        registry.addProperty("version", getDescription().getVersion());
        registry.addProperty("storage", "memory");
        try {
            getDataFolder().mkdirs();
            Files.writeString(new File(getDataFolder(), "Registry.json").toPath(), registry.toString());
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not write Registry.json", e);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        addUser(event.getPlayer());
    }

    private void addUser(OfflinePlayer player) {
        if (!api.getUsers().uuid(player.getUniqueId()).isPresent()) {
            api.getUsers().add(new User(player.getUniqueId(), player.getName()));
        }
    }
}
