// Stand-in for the Paper server API: org.bukkit.entity.WitherSkull, a wither skull, which is a fireball.
package org.bukkit.entity;

public interface WitherSkull extends Fireball {
}
