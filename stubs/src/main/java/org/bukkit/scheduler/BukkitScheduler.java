// Stand-in for the Paper server API: org.bukkit.scheduler.BukkitScheduler, the older scheduler (bStats uses it).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs the task on the next server tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);
}
