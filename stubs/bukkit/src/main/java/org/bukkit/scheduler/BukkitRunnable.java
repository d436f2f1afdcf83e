// Stand-in for the Bukkit API: a task that runs on the server's main thread.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    public void runTask(Plugin plugin) {
        runTaskLater(plugin, 0);
    }

    public void runTaskLater(Plugin plugin, long delayTicks) {
        Bukkit.getScheduler().runTaskLater(plugin, this, delayTicks);
    }
}
