// Stand-in for the Paper server API: org.bukkit.entity.Fireball, a fireball.
package org.bukkit.entity;

public interface Fireball extends Projectile, Explosive {
}
