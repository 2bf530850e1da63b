/*
 * Slows or blocks vanilla activity by cancelling events according to per-feature multipliers read
 * from config. Each multiplier has two exact special values: 0.0 cancels every event and -1.0
 * leaves events untouched. Other values slow events in one of two ways. Crop growth, portal
 * creation and ice melting are cancelled at random with probability 1 - 1/multiplier. Mob
 * targeting and player portal use are throttled by a minimum time gap per entity UUID, kept in two
 * timestamp maps that only shutdown clears.
 */
package me.bloodred.perfobooster.tick;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import me.bloodred.perfobooster.PerfoBooster;

import org.bukkit.Material;
import org.bukkit.entity.Mob;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.world.PortalCreateEvent;

public class TickRateAdjuster implements Listener {

    private final PerfoBooster plugin;
    private final Random random = new Random();

    private boolean tickRateAdjustmentsEnabled;
    private double cropGrowthMultiplier;
    private double mobAiMultiplier;
    private double portalActivationMultiplier;
    private double iceMeltingMultiplier;

    /**
     * Keys are entity or player UUID strings and values are wall-clock milliseconds of the last
     * allowed event.
     */
    private final Map<String, Long> lastMobAiUpdate = new HashMap<>();
    private final Map<String, Long> lastPortalActivation = new HashMap<>();

    public TickRateAdjuster(PerfoBooster plugin) {
        this.plugin = plugin;
        loadConfig();

        if (tickRateAdjustmentsEnabled) {
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
        }
    }

    private void loadConfig() {
        tickRateAdjustmentsEnabled = plugin.getConfig().getBoolean("worldTickManagement.tickRateAdjustments.enabled", true);
        // When disabled the multipliers stay 0.0; that would mean cancel-all, but no handler is
        // registered to read them.
        if (!tickRateAdjustmentsEnabled) return;

        cropGrowthMultiplier = plugin.getConfig().getDouble("worldTickManagement.tickRateAdjustments.slowedTicks.cropGrowth", 1.5);
        mobAiMultiplier = plugin.getConfig().getDouble("worldTickManagement.tickRateAdjustments.slowedTicks.mobAi", 2.0);
        portalActivationMultiplier = plugin.getConfig().getDouble("worldTickManagement.tickRateAdjustments.slowedTicks.portalActivation", 3.0);
        iceMeltingMultiplier = plugin.getConfig().getDouble("worldTickManagement.tickRateAdjustments.slowedTicks.iceMelting", 1.8);
    }

    @EventHandler
    public void onBlockGrow(BlockGrowEvent event) {
        if (!tickRateAdjustmentsEnabled) return;

        // The special values are compared with exact double equality, so only 0.0 and -1.0 as
        // written trigger them.
        if (cropGrowthMultiplier == 0.0) {
            event.setCancelled(true);
            return;
        } else if (cropGrowthMultiplier == -1.0) {
            return;
        }

        // Skip growth with higher chance for slower growth
        if (random.nextDouble() < 1.0 - (1.0 / cropGrowthMultiplier)) {
            // With the default 1.5 the cancel chance is 1 - 1/1.5 = 1/3, so on average two of
            // three growth events go through. A multiplier of 1.0 gives a chance of 0 and never
            // cancels.
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onEntityTarget(EntityTargetEvent event) {
        if (!tickRateAdjustmentsEnabled) return;
        // Only Mob targets are throttled; other entities are left alone.
        if (!(event.getEntity() instanceof Mob)) return;
        // Targeting a living entity also reaches this handler; onEntityTargetLiving throttles it.
        if (event instanceof EntityTargetLivingEntityEvent) return;

        if (mobAiMultiplier == 0.0) {
            event.setCancelled(true);
            return;
        } else if (mobAiMultiplier == -1.0) {
            return;
        }

        // Mob targeting without a living target shares one per-mob timestamp with living-entity
        // targeting.
        handleMobAiThrottling(event.getEntity().getUniqueId().toString(), event);
    }

    @EventHandler
    public void onEntityTargetLiving(EntityTargetLivingEntityEvent event) {
        if (!tickRateAdjustmentsEnabled) return;
        if (!(event.getEntity() instanceof Mob)) return;

        if (mobAiMultiplier == 0.0) {
            event.setCancelled(true);
            return;
        } else if (mobAiMultiplier == -1.0) {
            return;
        }

        handleMobAiThrottling(event.getEntity().getUniqueId().toString(), event);
    }

    /**
     * The minimum gap is 50 ms, one tick at 20 TPS, times the multiplier; the default 2.0 gives
     * 100 ms. A mob's first event sees a timestamp of 0 and always passes. A cancelled event does
     * not update the timestamp, so the gap counts from the last allowed event.
     */
    private void handleMobAiThrottling(String mobKey, Cancellable event) {
        long currentTime = System.currentTimeMillis();
        long lastUpdate = lastMobAiUpdate.getOrDefault(mobKey, 0L);
        // The cast truncates, so 2.5 gives exactly 125 ms and any multiplier below 0.02 gives 0,
        // which never cancels.
        long minInterval = (long) (50 * mobAiMultiplier);

        if (currentTime - lastUpdate < minInterval) {
            event.setCancelled(true);
        } else {
            lastMobAiUpdate.put(mobKey, currentTime);
        }
    }

    @EventHandler
    public void onPlayerPortal(PlayerPortalEvent event) {
        if (!tickRateAdjustmentsEnabled) return;

        if (portalActivationMultiplier == 0.0) {
            event.setCancelled(true);
            return;
        } else if (portalActivationMultiplier == -1.0) {
            return;
        }

        String playerKey = event.getPlayer().getUniqueId().toString();
        long currentTime = System.currentTimeMillis();
        long lastActivation = lastPortalActivation.getOrDefault(playerKey, 0L);
        // The gap is whole seconds times the multiplier; the default 3.0 lets a player use a
        // portal at most once every 3000 ms.
        long minInterval = (long) (1000 * portalActivationMultiplier);

        if (currentTime - lastActivation < minInterval) {
            event.setCancelled(true);
        } else {
            lastPortalActivation.put(playerKey, currentTime);
        }
    }

    @EventHandler
    public void onPortalCreate(PortalCreateEvent event) {
        if (!tickRateAdjustmentsEnabled) return;

        if (portalActivationMultiplier == 0.0) {
            event.setCancelled(true);
            return;
        } else if (portalActivationMultiplier == -1.0) {
            return;
        }

        // Slow down portal creation
        if (random.nextDouble() < 1.0 - (1.0 / portalActivationMultiplier)) {
            // With the default 3.0, about two of three portal creations are cancelled (1 - 1/3).
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onBlockFade(BlockFadeEvent event) {
        if (!tickRateAdjustmentsEnabled) return;

        // Every other block type that fades passes through untouched, before any multiplier is
        // checked.
        Material type = event.getBlock().getType();
        // BlockFadeEvent fires as a block melts or fades away; only these ice types are slowed.
        if (type == Material.ICE || type == Material.PACKED_ICE || 
            type == Material.BLUE_ICE || type == Material.FROSTED_ICE) {

            if (iceMeltingMultiplier == 0.0) {
                event.setCancelled(true);
                return;
            } else if (iceMeltingMultiplier == -1.0) {
                return;
            }

            // Slow down melting with higher chance for slower melting
            if (random.nextDouble() < 1.0 - (1.0 / iceMeltingMultiplier)) {
                // With the default 1.8 the cancel chance is 1 - 1/1.8, about 0.44, so melting
                // happens at roughly 56% of the normal rate.
                event.setCancelled(true);
            }
        }
    }

    /**
     * Only forgets the stored timestamps, so the next event from any mob or player passes.
     */
    public void shutdown() {
        lastMobAiUpdate.clear();
        lastPortalActivation.clear();
    }

    public boolean isEnabled() {
        return tickRateAdjustmentsEnabled;
    }
}
