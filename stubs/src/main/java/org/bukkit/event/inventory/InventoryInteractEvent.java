// Stand-in for the Paper server API: org.bukkit.event.inventory.InventoryInteractEvent, a player interacting with an inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;

public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
    private boolean cancelled;
    private final HumanEntity who;

    /**
     * Bukkit takes an InventoryView here and reads the clicker from it.
     */
    public InventoryInteractEvent(HumanEntity who) {
        this.who = who;
    }

    public HumanEntity getWhoClicked() {
        return who;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
