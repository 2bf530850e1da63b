// Part of the stand-in Paper server: a 16x16 column of a world.
package paperstub;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Chunk;
import org.bukkit.block.BlockState;

public class StubChunk implements Chunk {
    private final StubWorld world;
    private final int x;
    private final int z;
    private volatile boolean forceLoaded;

    StubChunk(StubWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public StubWorld getWorld() {
        return world;
    }

    /** The block at coordinates 0-15 inside the chunk. */
    @Override
    public StubBlock getBlock(int blockX, int y, int blockZ) {
        return world.getBlockAt((x << 4) + blockX, y, (z << 4) + blockZ);
    }

    @Override
    public BlockState[] getTileEntities() {
        List<BlockState> states = new ArrayList<>();
        for (StubWorld.Position position : world.positionsIn(x, z)) {
            StubBlock block = world.getBlockAt(position.x(), position.y(), position.z());
            if (StubBlock.TILE_ENTITIES.contains(block.getType())) {
                states.add(block.getState());
            }
        }
        return states.toArray(new BlockState[0]);
    }

    @Override
    public boolean isLoaded() {
        return world.isChunkLoaded(x, z);
    }

    @Override
    public boolean isForceLoaded() {
        return forceLoaded;
    }

    /**
     * Only stores the flag that isForceLoaded reads back, whereas on the server a force-loaded
     * chunk is also kept loaded.
     */
    public void setForceLoaded(boolean forceLoaded) {
        this.forceLoaded = forceLoaded;
    }

    @Override
    public boolean isSlimeChunk() {
        return world.isSlimeChunk(x, z);
    }

    /**
     * The save flag is ignored here, whereas on the server it decides whether the chunk is saved
     * before it unloads.
     */
    @Override
    public boolean unload(boolean save) {
        return world.unloadChunk(this);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StubChunk other && other.world == world && other.x == x && other.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, z);
    }

    @Override
    public String toString() {
        return "Chunk{" + world.getName() + "," + x + "," + z + "}";
    }
}
