package me.bloodred.perfobooster.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.bloodred.perfobooster.PerfoBooster;

import org.bukkit.Location;
import org.bukkit.block.Hopper;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryMoveItemEvent;

/**
 * Slows hoppers down. A transfer made by a hopper sooner than TRANSFER_COOLDOWN_MS after the last
 * transfer that hopper was allowed is cancelled, and the items wait for a later attempt.
 */
public class HopperOptimizer implements Listener {

    /**
     * Twice the vanilla hopper cooldown of 8 ticks (400 ms), so a hopper moves at most half as
     * often as it would.
     */
    private static final long TRANSFER_COOLDOWN_MS = 800;

    /**
     * The time of the last allowed transfer per hopper block. Cancelled transfers leave it as it
     * was.
     */
    private final Map<Location, Long> lastTransfers = new ConcurrentHashMap<>();

    public HopperOptimizer(PerfoBooster plugin) {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onInventoryMoveItem(InventoryMoveItemEvent event) {
        // Only moves started by a hopper block are throttled. A hopper minecart's holder is not a
        // block Hopper, and moves started by chests or droppers are never limited here.
        if (!(event.getInitiator().getHolder() instanceof Hopper hopper)) return;

        long currentTime = System.currentTimeMillis();
        Long lastTransfer = lastTransfers.get(hopper.getLocation());
        // For example, if the last allowed move was at 1000 ms, a try at 1700 ms is cancelled,
        // while one at 1800 ms passes and becomes the new mark.
        if (lastTransfer != null && currentTime - lastTransfer < TRANSFER_COOLDOWN_MS) {
            event.setCancelled(true);
        } else {
            lastTransfers.put(hopper.getLocation(), currentTime);
        }
    }

    public void shutdown() {
        HandlerList.unregisterAll(this);
        lastTransfers.clear();
    }
}
