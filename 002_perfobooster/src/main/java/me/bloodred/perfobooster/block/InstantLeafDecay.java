/*
 * Breaks leaves that have reached decay distance as soon as a nearby leaf or log is broken, or a
 * leaf decays naturally. Each trigger starts a recursive walk in breakLeaf. isValidLeaf decides
 * which neighbours are broken and walked next, and the walk stops at blocks that fail it,
 * including those already turned to air. Settings are read once in the constructor, and the
 * listener is only registered when the feature is enabled.
 */
package me.bloodred.perfobooster.block;

import java.util.ArrayList;
import java.util.List;

import me.bloodred.perfobooster.PerfoBooster;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.jetbrains.annotations.NotNull;

public class InstantLeafDecay implements Listener {
    private final PerfoBooster plugin;
    /**
     * Every BlockFace constant except SELF, which the constructor removes, so the walk reaches
     * diagonal neighbours as well as the six touching blocks.
     */
    private final ArrayList<BlockFace> neighbours = new ArrayList<>(List.of(BlockFace.values()));
    private boolean enabled;
    /**
     * Lowest leaf distance value at which a leaf is broken; with the default 7, only leaves
     * already cut off from logs qualify.
     */
    private int maxDistance;
    /**
     * Limit on the walk, measured as the sum of the X, Y and Z offsets from the block that started
     * it.
     */
    private int maxGridDistance;
    private boolean breakOnLogBreak;
    private boolean breakOnNaturalDecay;
    private boolean respectPersistentLeaves;
    private boolean dropItems;

    public InstantLeafDecay(PerfoBooster plugin) {
        this.plugin = plugin;
        neighbours.remove(BlockFace.SELF);
        loadConfig();
        if (enabled) {
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
        }
    }

    private void loadConfig() {
        enabled = plugin.getConfig().getBoolean("blockOptimization.instantLeafDecay.enabled", true);
        // When disabled, the other settings keep their Java defaults, and no handler is registered
        // to read them.
        if (!enabled) return;

        maxDistance = plugin.getConfig().getInt("blockOptimization.instantLeafDecay.maxDistance", 7);
        maxGridDistance = plugin.getConfig().getInt("blockOptimization.instantLeafDecay.maxGridDistance", 35);
        breakOnLogBreak = plugin.getConfig().getBoolean("blockOptimization.instantLeafDecay.breakOnLogBreak", true);
        breakOnNaturalDecay = plugin.getConfig().getBoolean("blockOptimization.instantLeafDecay.breakOnNaturalDecay", true);
        respectPersistentLeaves = plugin.getConfig().getBoolean("blockOptimization.instantLeafDecay.respectPersistentLeaves", true);
        dropItems = plugin.getConfig().getBoolean("blockOptimization.instantLeafDecay.dropItems", true);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(@NotNull BlockBreakEvent event) {
        if (!enabled) return;
        Block block = event.getBlock();
        if (Tag.LEAVES.isTagged(block.getType())) {
            // The broken leaf is only broken again here if it passes isValidLeaf itself; its
            // neighbours are walked in either case.
            breakLeaf(block, isValidLeaf(block), block);
        }
        if (breakOnLogBreak && Tag.LOGS.isTagged(block.getType())) {
            // A log is never broken here, since the event already breaks it; only the leaves
            // around it are walked, once the break has removed it, as leaves count a standing log
            // as near.
            plugin.getServer().getRegionScheduler().execute(plugin, block.getLocation(), () -> breakLeaf(block, false, block));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLeavesDecay(LeavesDecayEvent event) {
        if (!enabled || !breakOnNaturalDecay) return;
        // The decaying leaf is its own origin, so its grid distance is 0 and only the distance and
        // persistence checks apply to it.
        breakLeaf(event.getBlock(), isValidLeaf(event.getBlock(), event.getBlock()), event.getBlock());
    }

    /**
     * Breaks the block, with drops through breakNaturally or silently by setting air, then
     * recurses into each neighbour that passes isValidLeaf against the original block. A broken
     * block no longer holds Leaves data, so it is never broken twice, and the recursion ends.
     */
    private void breakLeaf(final Block block, final boolean breakFirstBlock, final Block originalBlock) {
        if (breakFirstBlock) {
            if (dropItems) {
                block.breakNaturally();
            } else {
                block.setType(Material.AIR);
            }
        }
        neighbours.forEach(neighbour -> {
            Block neighbourBlock = block.getRelative(neighbour);
            if (!isValidLeaf(neighbourBlock, originalBlock)) return;
            breakLeaf(neighbourBlock, true, originalBlock);
        });
    }

    private boolean isValidLeaf(final Block block, final Block originalBlock) {
        if (block.getBlockData() instanceof Leaves leafBlock) {
            // Keeps leaves still supported within range: a leaf at distance 3 with maxDistance 7
            // is left alone.
            if (leafBlock.getDistance() < maxDistance) return false;
            if (respectPersistentLeaves && leafBlock.isPersistent()) return false;
            if (getGridDistance(block, originalBlock) > maxGridDistance) return false;
            return true;
        }
        return false;
    }

    private boolean isValidLeaf(final Block block) {
        return isValidLeaf(block, block);
    }

    private int getGridDistance(final Block b1, final Block b2) {
        // Manhattan distance, e.g. (0,64,0) and (3,60,-2) give 3 + 4 + 2 = 9.
        return Math.abs(b1.getX() - b2.getX()) + Math.abs(b1.getY() - b2.getY()) + Math.abs(b1.getZ() - b2.getZ());
    }

    public void shutdown() {
        HandlerList.unregisterAll(this);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
