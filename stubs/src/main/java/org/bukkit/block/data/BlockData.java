// Stand-in for the Paper server API: org.bukkit.block.data.BlockData, the data of a block.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
}
