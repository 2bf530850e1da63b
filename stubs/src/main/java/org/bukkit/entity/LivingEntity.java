// Stand-in for the Paper server API: org.bukkit.entity.LivingEntity, an entity with health.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
    /** True when the entity despawns by itself once no player is near. */
    boolean getRemoveWhenFarAway();
}
