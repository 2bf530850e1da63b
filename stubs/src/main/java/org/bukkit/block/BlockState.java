// Stand-in for the Paper server API: org.bukkit.block.BlockState, a snapshot of a block.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface BlockState {
    Block getBlock();

    Material getType();

    Location getLocation();

    World getWorld();

    Chunk getChunk();

    boolean update();
}
