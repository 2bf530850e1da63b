// Stand-in for the Paper server API: org.bukkit.event.inventory.InventoryMoveItemEvent, an item moving between inventories on its own (hoppers, droppers).
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;

public class InventoryMoveItemEvent extends Event implements Cancellable {
    private boolean cancelled;
    private final Inventory source;
    private final Inventory destination;
    private final boolean didSourceInitiate;

    /**
     * Takes no moved item, unlike Bukkit, whose constructor takes the ItemStack and which offers
     * getItem and getDestination.
     */
    public InventoryMoveItemEvent(Inventory source, Inventory destination, boolean didSourceInitiate) {
        this.source = source;
        this.destination = destination;
        this.didSourceInitiate = didSourceInitiate;
    }

    public Inventory getSource() {
        return source;
    }

    public Inventory getInitiator() {
        return didSourceInitiate ? source : destination;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
