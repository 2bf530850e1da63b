// Stand-in for the Paper server API: org.bukkit.event.inventory.InventoryClickEvent, a player clicking in an inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;

public class InventoryClickEvent extends InventoryInteractEvent {
    public InventoryClickEvent(HumanEntity who) {
        super(who);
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
