package me.bloodred.perfobooster.entity;

import me.bloodred.perfobooster.PerfoBooster;

import org.bukkit.entity.Mob;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityTargetEvent;

/**
 * Stops mobs from picking targets, as the tick rate adjuster does when its mob AI multiplier is 0.
 * EntityTargetLivingEntityEvent is dispatched through EntityTargetEvent's handlers, so the one
 * handler cancels both kinds.
 */
public class DisableMobAI implements Listener {

    /**
     * There is no config check here. Creating an instance registers the handler and turns the
     * behaviour on.
     */
    public DisableMobAI(PerfoBooster plugin) {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onEntityTarget(EntityTargetEvent event) {
        // Only Mob entities are affected; other entities that raise target events keep their
        // targets.
        if (event.getEntity() instanceof Mob) {
            event.setCancelled(true);
        }
    }

    public void shutdown() {
        HandlerList.unregisterAll(this);
    }
}
