// Stand-in for the Paper server API: org.bukkit.entity.Mob, an entity with AI.
package org.bukkit.entity;

public interface Mob extends LivingEntity {
}
