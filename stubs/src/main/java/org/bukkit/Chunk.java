// Stand-in for the Paper server API: org.bukkit.Chunk, a 16x16 column of a world.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    Block getBlock(int x, int y, int z);

    BlockState[] getTileEntities();

    boolean isLoaded();

    boolean isForceLoaded();

    boolean isSlimeChunk();

    boolean unload(boolean save);
}
