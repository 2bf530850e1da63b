/*
 * Caps how many physics updates per server tick are allowed on blocks whose material name looks
 * redstone-related, and cancels the ones past the cap. A global task repeating every tick zeroes
 * the shared counter, and the physics handler increments it. The listener and the reset task exist
 * only when throttling is enabled; shutdown unregisters the one and cancels the other.
 */
package me.bloodred.perfobooster.redstone;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.atomic.AtomicInteger;

import me.bloodred.perfobooster.PerfoBooster;

import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPhysicsEvent;

public class ThrottleRedstoneTicks implements Listener {

    private final PerfoBooster plugin;

    private boolean throttleEnabled;
    private int maxUpdatesPerTick;

    /**
     * Incremented by the physics handler and zeroed by the global scheduler task, so it is atomic
     * to keep increments and resets from being lost.
     */
    private final AtomicInteger currentTickUpdates = new AtomicInteger(0);
    private ScheduledTask resetTask;

    public ThrottleRedstoneTicks(PerfoBooster plugin) {
        this.plugin = plugin;
        loadConfig();

        if (throttleEnabled) {
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
            startScheduledTasks();
        }
    }

    private void loadConfig() {
        throttleEnabled = plugin.getConfig().getBoolean("redstoneOptimization.throttleRedstoneTicks.enabled", true);
        // When disabled, maxUpdatesPerTick stays 0, but nothing reads it because the listener is
        // never registered.
        if (!throttleEnabled) return;

        maxUpdatesPerTick = plugin.getConfig().getInt("redstoneOptimization.throttleRedstoneTicks.maxUpdatesPerTick", 100);
    }

    private void startScheduledTasks() {
        if (!throttleEnabled) return;

        // Reset counter every server tick
        resetTask = plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin, scheduledTask -> {
            currentTickUpdates.set(0);
        }, 1L, 1L);
    }

    @EventHandler
    public void onBlockPhysics(BlockPhysicsEvent event) {
        if (!throttleEnabled) return;

        // Check if this is a redstone-related block update
        if (isRedstoneRelated(event.getBlock().getType().name())) {
            // Every matching update counts, cancelled ones included. With the default 100, updates
            // 1 to 100 in a tick pass and the 101st and later are cancelled until the next reset.
            if (currentTickUpdates.incrementAndGet() > maxUpdatesPerTick) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Matches by substring on the material's enum name, so REDSTONE_WIRE, OAK_DOOR and
     * STICKY_PISTON all count, as does any other name that contains one of these words.
     */
    private static boolean isRedstoneRelated(String blockType) {
        String upperType = blockType.toUpperCase();
        return upperType.contains("REDSTONE") ||
               upperType.contains("PISTON") ||
               upperType.contains("BUTTON") ||
               upperType.contains("LEVER") ||
               upperType.contains("PRESSURE_PLATE") ||
               upperType.contains("DOOR") ||
               upperType.contains("TRAPDOOR") ||
               upperType.contains("COMPARATOR") ||
               upperType.contains("REPEATER") ||
               upperType.contains("DISPENSER") ||
               upperType.contains("DROPPER") ||
               upperType.contains("HOPPER") ||
               upperType.contains("OBSERVER") ||
               upperType.contains("DAYLIGHT_DETECTOR") ||
               upperType.contains("TNT");
    }

    public void shutdown() {
        // Unregisters this listener before cancelling the reset task, so no handler call
        // increments a counter that will no longer be reset.
        HandlerList.unregisterAll(this);
        if (resetTask != null && !resetTask.isCancelled()) {
            resetTask.cancel();
        }
    }

    public boolean isEnabled() {
        return throttleEnabled;
    }
}
