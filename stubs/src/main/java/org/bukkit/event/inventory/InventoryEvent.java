// Stand-in for the Paper server API: org.bukkit.event.inventory.InventoryEvent, an event concerning an inventory.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;

public abstract class InventoryEvent extends Event {
    public InventoryEvent() {
    }
}
