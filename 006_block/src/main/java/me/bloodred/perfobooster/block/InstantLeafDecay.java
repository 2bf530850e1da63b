package me.bloodred.perfobooster.block;

import java.util.ArrayList;
import java.util.List;

import me.bloodred.perfobooster.PerfoBooster;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.jetbrains.annotations.NotNull;

public class InstantLeafDecay implements Listener {

    // reference to the main class
    private final PerfoBooster plugin;

    // neighbours for checking nearby leaves
    private final ArrayList<BlockFace> neighbours = new ArrayList<>(List.of(BlockFace.values()));

    // values loaded from config
    private boolean enabled;
    private int maxDistance;
    private int maxGridDistance;
    private boolean breakOnLogBreak;
    private boolean breakOnNaturalDecay;
    private boolean respectPersistentLeaves;
    private boolean dropItems;

    /**
     * Constructor for {@link InstantLeafDecay}.
     *
     * @param plugin instance of {@link PerfoBooster}
     */
    public InstantLeafDecay(PerfoBooster plugin) {

        this.plugin = plugin;

        // exclude SELF so only actual neighbouring faces are checked
        neighbours.remove(BlockFace.SELF);

        // load config
        loadConfig();

        // only register event if enabled is true
        if (enabled) {
            // Config is read only here, so with the feature off no listener is registered, and
            // changes need a new instance.
            this.plugin.getServer().getPluginManager().registerEvents(this, this.plugin);
        }
    }

    /**
     * Loads all the necessary values from the config.
     */
    private void loadConfig() {

        this.enabled = plugin.getConfig().getBoolean("blockOptimization.instantLeafDecay.enabled", true);

        // When disabled, the remaining fields keep their defaults (false and 0); the handlers
        // check enabled first, so those values are never used.
        if (this.enabled) {
            this.maxDistance = plugin.getConfig().getInt("blockOptimization.instantLeafDecay.maxDistance", 7);
            this.maxGridDistance = plugin.getConfig().getInt("blockOptimization.instantLeafDecay.maxGridDistance", 35);
            this.breakOnLogBreak = plugin.getConfig().getBoolean("blockOptimization.instantLeafDecay.breakOnLogBreak", true);
            this.breakOnNaturalDecay = plugin.getConfig().getBoolean("blockOptimization.instantLeafDecay.breakOnNaturalDecay", true);
            this.respectPersistentLeaves = plugin.getConfig().getBoolean("blockOptimization.instantLeafDecay.respectPersistentLeaves", true);
            this.dropItems = plugin.getConfig().getBoolean("blockOptimization.instantLeafDecay.dropItems", true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(@NotNull BlockBreakEvent event) {

        if (enabled) {
            Block block = event.getBlock();

            // if leaf, start at that leaf
            if (Tag.LEAVES.isTagged(block.getType())) {
                // The origin is compared with itself, so its grid distance is 0 and only distance
                // and persistence decide whether it breaks here, before the event's own break.
                breakLeaf(block, isValidLeaf(block), block);
            }

            // if log, keep the log and start at its neighbouring leaves
            if (breakOnLogBreak && Tag.LOGS.isTagged(block.getType())) {
                // The log is never broken here; only leaves next to it that meet maxDistance are
                // broken. The log is still in place while this handler runs, so the search runs
                // once the break has removed it.
                this.plugin.getServer().getRegionScheduler().execute(this.plugin, block.getLocation(), () -> breakLeaf(block, false, block));
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLeavesDecay(LeavesDecayEvent event) {

        if (enabled && breakOnNaturalDecay) {
            // The decaying leaf is broken here as well as its connected leaves, with the same
            // checks.
            breakLeaf(event.getBlock(), isValidLeaf(event.getBlock(), event.getBlock()), event.getBlock());
        }
    }

    /**
     * Break leaf and all leaves connected to it (recursive)
     */
    private void breakLeaf(Block block, boolean breakFirstBlock, Block originalBlock) {

        // break this block first if requested
        if (breakFirstBlock) {
            // Breaks the leaf with drops, or just removes the leaf leaving air.
            if (dropItems) {
                // Either branch turns the block into something other than leaves, so the recursion
                // never visits it twice and stops.
                block.breakNaturally();
            } else {
                block.setType(Material.AIR);
            }
        }

        // iterate through all neighbours and break all the connected leaves to this.
        neighbours.forEach(neighbour -> {
            Block neighbourBlock = block.getRelative(neighbour);
            // Every leaf is measured against the starting block, so spreading stops at
            // maxGridDistance even through long chains of leaves.
            if (isValidLeaf(neighbourBlock, originalBlock)) {
                breakLeaf(neighbourBlock, true, originalBlock);
            }
        });
    }

    /**
     * Returns whether the given block is a leaf that should be broken. It is true if its distance is at least
     * maxDistance, it is not persistent (when persistent leaves are respected) and it lies within maxGridDistance
     * of the original block.
     *
     * @param block an instance of {@link Block} subject to check
     * @param originalBlock the block the breaking started from
     * @return True or False
     */
    private boolean isValidLeaf(Block block, Block originalBlock) {

        BlockData blockData = block.getBlockData();

        if (blockData instanceof Leaves leafBlock) {

            // Leaf distance runs from 1 to 7 steps from a log. With the default of 7, only leaves
            // with no log in range qualify.
            if (leafBlock.getDistance() < maxDistance) {
                return false;
            }

            if (respectPersistentLeaves && leafBlock.isPersistent()) {
                return false;
            }

            // Manhattan distance; for example, an offset of (3, -2, 4) gives 3 + 2 + 4 = 9, which
            // is within the default of 35.
            return getGridDistance(block, originalBlock) <= maxGridDistance;

        } else {

            return false;
        }
    }

    private boolean isValidLeaf(Block block) {
        return isValidLeaf(block, block);
    }

    private int getGridDistance(Block b1, Block b2) {
        return Math.abs(b1.getX() - b2.getX()) + Math.abs(b1.getY() - b2.getY()) + Math.abs(b1.getZ() - b2.getZ());
    }

    public void shutdown() {
        HandlerList.unregisterAll(this);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
