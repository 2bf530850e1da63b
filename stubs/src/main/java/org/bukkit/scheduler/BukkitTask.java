// Stand-in for the Paper server API: org.bukkit.scheduler.BukkitTask, a task of the Bukkit scheduler.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitTask {
    Plugin getOwner();

    boolean isCancelled();

    void cancel();
}
