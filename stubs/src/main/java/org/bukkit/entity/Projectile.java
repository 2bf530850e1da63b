// Stand-in for the Paper server API: org.bukkit.entity.Projectile, a projectile.
package org.bukkit.entity;

public interface Projectile extends Entity {
}
