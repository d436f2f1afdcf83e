// Stand-in for UltraPunishments (a closed plug-in no registry serves): the plug-in and its API, which
// keeps punishments, reports, templates and warnings in memory and indexes every player who joins.
// This server's name in the network comes from the "server" setting of its config.yml.
package me.TechsCode.UltraPunishments;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

import me.TechsCode.UltraPunishments.base.networking.NServer;
import me.TechsCode.UltraPunishments.base.networking.SpigotNetworkManager;
import me.TechsCode.UltraPunishments.storage.types.IndexedPlayer;
import me.TechsCode.UltraPunishments.storage.types.PunishmentType;
import me.TechsCode.UltraPunishments.storage.types.Warning;
import me.TechsCode.UltraPunishments.tools.PlayerIndexes;
import me.TechsCode.UltraPunishments.tools.PunishmentCreator;
import me.TechsCode.UltraPunishments.tools.PunishmentList;
import me.TechsCode.UltraPunishments.tools.ReportCreator;
import me.TechsCode.UltraPunishments.tools.ReportList;
import me.TechsCode.UltraPunishments.tools.TemplateCreator;
import me.TechsCode.UltraPunishments.tools.TemplateList;
import me.TechsCode.UltraPunishments.tools.WarningList;

public class UltraPunishments extends JavaPlugin implements Listener {
    private static UltraPunishments api;
    private final PunishmentList punishments = new PunishmentList();
    private final ReportList reports = new ReportList();
    private final TemplateList templates = new TemplateList();
    private final WarningList warnings = new WarningList();
    private final PlayerIndexes playerIndexes = new PlayerIndexes();
    private SpigotNetworkManager networkManager;

    public static UltraPunishments getAPI() {
        return api;
    }

    @Override
    public void onEnable() {
        saveDefaultConfig();
        networkManager = new SpigotNetworkManager(List.of(new NServer(getConfig().getString("server"))));
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            playerIndexes.index(player);
        }
        Bukkit.getPluginManager().registerEvents(this, this);
        api = this;
    }

    @Override
    public void onDisable() {
        api = null;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        playerIndexes.index(event.getPlayer());
    }

    public PunishmentList getPunishments() {
        return punishments;
    }

    public ReportList getReports() {
        return reports;
    }

    public TemplateList getTemplates() {
        return templates;
    }

    public WarningList getWarnings() {
        return warnings;
    }

    public PlayerIndexes getPlayerIndexes() {
        return playerIndexes;
    }

    public SpigotNetworkManager getNetworkManager() {
        return networkManager;
    }

    public PunishmentCreator newPunishment(IndexedPlayer target, PunishmentType type) {
        return new PunishmentCreator(target, type);
    }

    public ReportCreator newReport(IndexedPlayer target, IndexedPlayer issuer, String server) {
        return new ReportCreator(target, issuer, server);
    }

    public TemplateCreator newTemplate(String name, PunishmentType type) {
        return new TemplateCreator(name, type);
    }

    public Warning newWarning(IndexedPlayer target, IndexedPlayer issuer, NServer server, String reason, boolean kick) {
        Warning warning = new Warning(target, issuer, server == null ? null : server.getName(), reason, kick);
        warnings.add(warning);
        return warning;
    }
}
