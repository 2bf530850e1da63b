// Stand-in for the Paper server API: org.bukkit.entity.HumanEntity, a human.
package org.bukkit.entity;

public interface HumanEntity extends LivingEntity {
}
