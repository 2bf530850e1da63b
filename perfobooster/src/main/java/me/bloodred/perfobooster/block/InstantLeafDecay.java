/*
 * Speeds up leaf decay by clearing, in one pass, the cluster of unsupported leaves around a broken
 * leaf, a broken log or a leaf that decays naturally. Settings are read once from the plugin
 * config in the constructor, which registers the two event handlers only when the feature is
 * enabled. Each handler passes a start block to breakLeaf. breakLeaf walks outward face by face
 * with a fresh visited set for each chain and breaks every neighbour that isValidLeaf accepts. A
 * neighbour qualifies when it is a non-persistent leaf whose block-data distance has reached
 * maxDistance and that lies within maxGridDistance steps of the start block.
 */
package me.bloodred.perfobooster.block;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.bloodred.perfobooster.PerfoBooster;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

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

    private final PerfoBooster plugin;
    /**
     * Every BlockFace direction searched around a block. SELF is removed in the constructor
     * because getRelative(SELF) returns the block itself. After construction the list is only
     * read.
     */
    private final ArrayList<BlockFace> neighbours = new ArrayList<>(List.of(BlockFace.values()));
    private boolean enabled;
    /**
     * Lowest leaf distance value, the block-data distance to the nearest log, that a leaf must
     * have to count as unsupported.
     */
    private int maxDistance;
    /**
     * Upper bound on the Manhattan distance from a chain's start block to any leaf the chain
     * breaks.
     */
    private int maxGridDistance;
    private boolean breakOnLogBreak;
    private boolean breakOnNaturalDecay;
    private boolean respectPersistentLeaves;
    private boolean dropItems;

    public InstantLeafDecay(PerfoBooster plugin) {
        this.plugin = plugin;

        try {
            // plugin is assigned before this check, so the catch block below can still test
            // this.plugin and fall back to System.err when it is null.
            if (plugin == null) {
                throw new IllegalArgumentException("Plugin cannot be null");
            }

            this.neighbours.remove(BlockFace.SELF);
            loadConfig();
            // Handlers are registered only when the config enables the feature, so a disabled
            // instance listens to nothing.
            if (enabled) {
                plugin.getServer().getPluginManager().registerEvents(this, plugin);
            }
        } catch (Exception e) {
            if (this.plugin != null) {
                this.plugin.getServer().getConsoleSender().sendMessage(
                        this.plugin.getPrefix()
                                .append(Component.text("Failed to initialize InstantLeafDecay: " + e.getMessage())
                                        .color(TextColor.color(255, 0, 0))));
                e.printStackTrace();
            } else {
                // Fallback for when plugin is null
                System.err.println("Failed to initialize InstantLeafDecay: " + e.getMessage());
                e.printStackTrace();
            }
            // Any failure, including a registration error after enabled was set, leaves the
            // instance reporting disabled, and both handlers then return at once.
            this.enabled = false;
        }
    }

    private void loadConfig() {
        try {
            if (plugin == null || plugin.getConfig() == null) {
                this.enabled = false;
                return;
            }

            // The remaining settings are read only when enabled. Otherwise they keep Java defaults
            // (0 and false), which the handlers never reach because they return early.
            this.enabled = plugin.getConfig().getBoolean("blockOptimization.instantLeafDecay.enabled", true);

            if (this.enabled) {
                // Math.max clamps zero or negative values to 1. For example, a maxDistance of 0
                // becomes 1, and since leaf distance is at least 1, every non-persistent leaf then
                // qualifies whatever logs are near.
                this.maxDistance = Math.max(1,
                        plugin.getConfig().getInt("blockOptimization.instantLeafDecay.maxDistance", 7));
                this.maxGridDistance = Math.max(1,
                        plugin.getConfig().getInt("blockOptimization.instantLeafDecay.maxGridDistance", 35));
                this.breakOnLogBreak = plugin.getConfig()
                        .getBoolean("blockOptimization.instantLeafDecay.breakOnLogBreak", true);
                this.breakOnNaturalDecay = plugin.getConfig()
                        .getBoolean("blockOptimization.instantLeafDecay.breakOnNaturalDecay", true);
                this.respectPersistentLeaves = plugin.getConfig()
                        .getBoolean("blockOptimization.instantLeafDecay.respectPersistentLeaves", true);
                this.dropItems = plugin.getConfig().getBoolean("blockOptimization.instantLeafDecay.dropItems", true);
            }
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix()
                            .append(Component
                                    .text("Error loading InstantLeafDecay config, using defaults: " + e.getMessage())
                                    .color(TextColor.color(255, 255, 0))));
            // Set safe defaults
            this.enabled = false;
            // These match the getInt and getBoolean defaults above. With enabled false, the
            // handlers do not use them.
            this.maxDistance = 7;
            this.maxGridDistance = 35;
            this.breakOnLogBreak = true;
            this.breakOnNaturalDecay = true;
            this.respectPersistentLeaves = true;
            this.dropItems = true;
        }
    }

    /**
     * MONITOR runs this after every other listener, and not at all for a cancelled break, so a
     * protected block starts no chain.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(@NotNull BlockBreakEvent event) {
        if (!enabled)
            return;
        try {
            Block block = event.getBlock();
            if (block == null || block.getWorld() == null)
                return;

            // The broken leaf gets breakFirstBlock true only if isValidLeaf accepts it. The
            // one-argument form compares the block with itself, so its grid distance is 0 and only
            // tag, distance and persistence decide. Its neighbours are searched either way.
            if (Tag.LEAVES.isTagged(block.getType()))
                breakLeaf(block, isValidLeaf(block), block);
            // A log is never broken here, only used as the start point for searching nearby
            // leaves; the search runs once the break has removed it, as leaves count a standing
            // log as near.
            if (breakOnLogBreak && Tag.LOGS.isTagged(block.getType()))
                plugin.getServer().getRegionScheduler().execute(plugin, block.getLocation(),
                        () -> breakLeaf(block, false, block));
        } catch (Exception exc) {
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix()
                            .append(Component
                                    .text("Error in InstantLeafDecay onBlockBreak: " + exc.getMessage())
                                    .color(TextColor.color(255, 255, 0))));
            // Stack traces are printed only when the top-level debug option is true. The short
            // message is always logged.
            if (plugin.getConfig().getBoolean("debug", false))
                exc.printStackTrace();
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLeavesDecay(LeavesDecayEvent event) {
        if (!enabled || !breakOnNaturalDecay)
            return;

        try {
            Block block = event.getBlock();
            if (block == null || block.getWorld() == null)
                return;

            // The decaying leaf is broken only if it passes isValidLeaf. Its neighbours are then
            // searched with that leaf as the origin for the grid limit.
            breakLeaf(block, isValidLeaf(block, block), block);
        } catch (Exception exc) {
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix()
                            .append(Component
                                    .text("Error in InstantLeafDecay onLeavesDecay: " + exc.getMessage())
                                    .color(TextColor.color(255, 255, 0))));
            if (plugin.getConfig().getBoolean("debug", false))
                exc.printStackTrace();
        }
    }

    private void breakLeaf(Block block, boolean breakFirstBlock, Block originalBlock) {
        try {
            // A new visited set for each call keeps separate chains independent. The same set is
            // passed down through every recursive call of this chain.
            breakLeaf(block, breakFirstBlock, originalBlock, new HashSet<>());
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix()
                            .append(Component
                                    .text("Error in InstantLeafDecay breakLeaf: " + e.getMessage())
                                    .color(TextColor.color(255, 255, 0))));
            if (plugin.getConfig().getBoolean("debug", false))
                e.printStackTrace();
        }
    }

    private void breakLeaf(Block block, boolean breakFirstBlock, Block originalBlock, Set<Block> visitedBlocks) {
        if (block == null || originalBlock == null || visitedBlocks == null)
            return;
        if (block.getWorld() == null || originalBlock.getWorld() == null)
            return;

        // Blocks already reached through another face are skipped, which stops the recursion from
        // cycling among neighbouring leaves.
        if (visitedBlocks.contains(block)) {
            return;
        }

        // Cap the number of blocks processed in one chain
        if (visitedBlocks.size() > 10000) {
            // The size check runs before the add below, so a chain records at most 10001 blocks.
            // Each further block reached after that logs this message again.
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix()
                            .append(Component
                                    .text("InstantLeafDecay: Reached maximum block processing limit (10000), stopping to prevent performance issues")
                                    .color(TextColor.color(255, 255, 0))));
            return;
        }

        try {
            // Marked visited before breaking and recursing, so a neighbour search that leads back
            // here returns at once.
            visitedBlocks.add(block);

            // A start block passes false when it must not be touched, such as the log position
            // after a log break. Every recursive call passes true.
            if (breakFirstBlock) {
                if (dropItems) {
                    // breakNaturally removes the block and drops its items, while setType(AIR)
                    // below removes it with no drops.
                    block.breakNaturally();
                } else {
                    block.setType(Material.AIR);
                }
            }

            // The search is depth first: each accepted neighbour is fully explored before the next
            // face is tried. Leaves still within reach of a log have a distance below maxDistance,
            // so the chain stops at them.
            neighbours.forEach(neighbour -> {
                try {
                    Block neighbourBlock = block.getRelative(neighbour);
                    if (neighbourBlock == null)
                        return;
                    if (!isValidLeaf(neighbourBlock, originalBlock))
                        return;
                    breakLeaf(neighbourBlock, true, originalBlock, visitedBlocks);
                } catch (Exception e1) {
                    // An error on one face is logged, and the remaining faces are still tried.
                    plugin.getServer().getConsoleSender().sendMessage(
                            plugin.getPrefix()
                                    .append(Component
                                            .text("Error processing neighbour block: " + e1.getMessage())
                                            .color(TextColor.color(255, 255, 0))));
                    if (plugin.getConfig().getBoolean("debug", false))
                        e1.printStackTrace();
                }
            });
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix()
                            .append(Component
                                    .text("Error in InstantLeafDecay breakLeaf processing: " + e.getMessage())
                                    .color(TextColor.color(255, 255, 0))));
            if (plugin.getConfig().getBoolean("debug", false))
                e.printStackTrace();
        }
    }

    private boolean isValidLeaf(Block block, Block originalBlock) {
        try {
            if (block == null || originalBlock == null)
                return false;
            if (block.getWorld() == null || originalBlock.getWorld() == null)
                return false;
            if (block.getType() == null || !Tag.LEAVES.isTagged(block.getType()))
                return false;

            BlockData blockData = block.getBlockData();
            if (blockData == null || !(blockData instanceof Leaves leafBlock))
                return false;

            // With the default maxDistance of 7, only leaves at the top distance value pass,
            // meaning no log is within range. A leaf at distance 3 returns false here.
            if (leafBlock.getDistance() < maxDistance)
                return false;
            // Persistent leaves, such as those placed by players, are kept when
            // respectPersistentLeaves is true.
            if (respectPersistentLeaves && leafBlock.isPersistent())
                return false;

            // A null or failing input to getGridDistance gives Integer.MAX_VALUE, which always
            // fails this check.
            return getGridDistance(block, originalBlock) <= maxGridDistance;
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix()
                            .append(Component
                                    .text("Error in InstantLeafDecay isValidLeaf: " + e.getMessage())
                                    .color(TextColor.color(255, 255, 0))));
            if (plugin.getConfig().getBoolean("debug", false))
                e.printStackTrace();
            // Any error counts as not a valid leaf, so the chain skips that block rather than
            // breaking it.
            return false;
        }
    }

    private boolean isValidLeaf(Block block) {
        // With the block as its own origin the grid distance is 0, within any maxGridDistance read
        // by loadConfig, since that value is at least 1.
        return isValidLeaf(block, block);
    }

    private int getGridDistance(Block b1, Block b2) {
        try {
            if (b1 == null || b2 == null)
                return Integer.MAX_VALUE;
            // Manhattan distance. For (10,64,10) and (13,62,14) it is 3 + 2 + 4 = 9, so that leaf
            // passes the default limit of 35.
            return Math.abs(b1.getX() - b2.getX()) + Math.abs(b1.getY() - b2.getY()) + Math.abs(b1.getZ() - b2.getZ());
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix()
                            .append(Component
                                    .text("Error in InstantLeafDecay getGridDistance: " + e.getMessage())
                                    .color(TextColor.color(255, 255, 0))));
            if (plugin.getConfig().getBoolean("debug", false))
                e.printStackTrace();
            return Integer.MAX_VALUE;
        }
    }

    public void shutdown() {
        // Removes this listener from every handler list, undoing the registration done in the
        // constructor.
        HandlerList.unregisterAll(this);
    }

    public boolean isEnabled() {
        // False when the config disabled the feature or construction failed.
        return enabled;
    }
}
