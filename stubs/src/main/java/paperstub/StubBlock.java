// Part of the stand-in Paper server: one block of a world, read from and written to the world's store.
package paperstub;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Leaves;

public class StubBlock implements Block {
    /** The blocks that hold a tile entity. */
    static final Set<Material> TILE_ENTITIES = EnumSet.of(Material.SPAWNER, Material.HOPPER, Material.CHEST,
            Material.TRAPPED_CHEST, Material.BARREL, Material.FURNACE, Material.DISPENSER, Material.DROPPER,
            Material.CRAFTER, Material.JUKEBOX, Material.DAYLIGHT_DETECTOR, Material.COMPARATOR,
            Material.SCULK_SENSOR, Material.CALIBRATED_SCULK_SENSOR);
    /** The tile entities that hold an inventory. */
    static final Set<Material> CONTAINERS = EnumSet.of(Material.HOPPER, Material.CHEST, Material.TRAPPED_CHEST,
            Material.BARREL, Material.FURNACE, Material.DISPENSER, Material.DROPPER, Material.CRAFTER);
    private static final BlockFace[] SIDES = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST, BlockFace.UP, BlockFace.DOWN};

    private final StubWorld world;
    private final int x;
    private final int y;
    private final int z;

    StubBlock(StubWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public StubWorld getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    StubWorld.Cell cell() {
        return world.cell(x, y, z);
    }

    @Override
    public Material getType() {
        StubWorld.Cell cell = cell();
        return cell == null ? Material.AIR : cell.type;
    }

    @Override
    public void setType(Material type) {
        world.setCell(x, y, z, type);
    }

    /** Marks leaves as placed by a player, so they never decay. */
    public void setPersistent(boolean persistent) {
        cell().persistent = persistent;
    }

    public void setLightLevel(int light) {
        cell().light = light;
    }

    @Override
    public byte getLightLevel() {
        StubWorld.Cell cell = cell();
        return (byte) (cell == null ? 0 : cell.light);
    }

    @Override
    public BlockData getBlockData() {
        Material type = getType();
        if (!Tag.LEAVES.isTagged(type)) {
            return () -> type;
        }
        int distance = leafDistance();
        boolean persistent = cell().persistent;
        return new Leaves() {
            @Override
            public int getDistance() {
                return distance;
            }

            @Override
            public boolean isPersistent() {
                return persistent;
            }

            @Override
            public Material getMaterial() {
                return type;
            }
        };
    }

    /** As in the game: the steps through leaves to the nearest log, 7 when none is within 6. */
    private int leafDistance() {
        Set<Block> seen = new HashSet<>(Set.of(this));
        List<Block> frontier = List.of(this);
        for (int distance = 1; distance < 7; distance++) {
            List<Block> next = new ArrayList<>();
            for (Block block : frontier) {
                for (BlockFace side : SIDES) {
                    Block neighbour = block.getRelative(side);
                    if (Tag.LOGS.isTagged(neighbour.getType())) {
                        return distance;
                    }
                    if (Tag.LEAVES.isTagged(neighbour.getType()) && seen.add(neighbour)) {
                        next.add(neighbour);
                    }
                }
            }
            frontier = next;
        }
        return 7;
    }

    @Override
    public BlockState getState() {
        Material type = getType();
        if (type == Material.SPAWNER) {
            return new StubBlockState.StubSpawner(this, cell());
        } else if (type == Material.HOPPER) {
            return new StubBlockState.StubHopper(this);
        } else if (CONTAINERS.contains(type)) {
            return new StubBlockState.StubContainer(this, type);
        }
        return new StubBlockState(this, type);
    }

    @Override
    public StubBlock getRelative(BlockFace face) {
        return new StubBlock(world, x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    /**
     * Only turns the block to air, whereas the server's breakNaturally also drops the block's
     * items as a player breaking it would.
     */
    @Override
    public boolean breakNaturally() {
        if (getType() == Material.AIR) {
            return false;
        }
        setType(Material.AIR);
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StubBlock other && other.world == world && other.x == x && other.y == y && other.z == z;
    }

    @Override
    public int hashCode() {
        return ((x * 31 + y) * 31 + z) * 31 + world.getName().hashCode();
    }

    @Override
    public String toString() {
        return "Block{" + world.getName() + "," + x + "," + y + "," + z + "=" + getType() + "}";
    }
}
