// Part of the stand-in Paper server: a snapshot of a block, with the kinds that hold a spawner or an inventory.
package paperstub;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Hopper;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class StubBlockState implements org.bukkit.block.BlockState {
    protected final StubBlock block;
    private final Material type;

    StubBlockState(StubBlock block, Material type) {
        this.block = block;
        this.type = type;
    }

    @Override
    public Block getBlock() {
        return block;
    }

    @Override
    public Material getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        return block.getLocation();
    }

    @Override
    public World getWorld() {
        return block.getWorld();
    }

    @Override
    public Chunk getChunk() {
        return block.getLocation().getChunk();
    }

    /** Writes the snapshot back; false when the block has become something else. */
    @Override
    public boolean update() {
        return block.getType() == type;
    }

    public static class StubSpawner extends StubBlockState implements CreatureSpawner {
        private int minSpawnDelay;
        private int maxSpawnDelay;

        StubSpawner(StubBlock block, StubWorld.Cell cell) {
            super(block, Material.SPAWNER);
            minSpawnDelay = cell.minSpawnDelay;
            maxSpawnDelay = cell.maxSpawnDelay;
        }

        @Override
        public int getMinSpawnDelay() {
            return minSpawnDelay;
        }

        /** As on the server, the minimum may not exceed the maximum, nor the maximum fall below the minimum. */
        @Override
        public void setMinSpawnDelay(int delay) {
            if (delay > maxSpawnDelay) {
                throw new IllegalArgumentException("Minimum Spawn Delay must be less than or equal to Maximum Spawn Delay");
            }
            minSpawnDelay = delay;
        }

        @Override
        public int getMaxSpawnDelay() {
            return maxSpawnDelay;
        }

        @Override
        public void setMaxSpawnDelay(int delay) {
            if (delay < minSpawnDelay) {
                throw new IllegalArgumentException("Maximum Spawn Delay must be greater than or equal to Minimum Spawn Delay");
            }
            maxSpawnDelay = delay;
        }

        @Override
        public boolean update() {
            if (!super.update()) {
                return false;
            }
            block.cell().minSpawnDelay = minSpawnDelay;
            block.cell().maxSpawnDelay = maxSpawnDelay;
            return true;
        }
    }

    public static class StubContainer extends StubBlockState implements InventoryHolder {
        StubContainer(StubBlock block, Material type) {
            super(block, type);
        }

        /**
         * Each call builds a new inventory that only points back at this state and keeps no items
         * in the world, whereas the server's container inventory holds the block's slots.
         */
        @Override
        public Inventory getInventory() {
            return () -> this;
        }
    }

    public static class StubHopper extends StubContainer implements Hopper {
        StubHopper(StubBlock block) {
            super(block, Material.HOPPER);
        }
    }
}
