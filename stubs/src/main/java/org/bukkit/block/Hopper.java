// Stand-in for the Paper server API: org.bukkit.block.Hopper, a hopper's state that holds its inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface Hopper extends TileState, InventoryHolder {
    Inventory getInventory();
}
