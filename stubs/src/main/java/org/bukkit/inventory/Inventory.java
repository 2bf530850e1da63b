// Stand-in for the Paper server API: org.bukkit.inventory.Inventory, an inventory and who holds it.
package org.bukkit.inventory;

public interface Inventory {
    InventoryHolder getHolder();
}
