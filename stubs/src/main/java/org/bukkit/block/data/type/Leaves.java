// Stand-in for the Paper server API: org.bukkit.block.data.type.Leaves, the data of a leaves block.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface Leaves extends BlockData {
    int getDistance();

    boolean isPersistent();
}
