// Stand-in for the Paper server API: org.bukkit.block.Block, one block of a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    void setType(Material type);

    BlockData getBlockData();

    BlockState getState();

    Block getRelative(BlockFace face);

    byte getLightLevel();

    boolean breakNaturally();
}
