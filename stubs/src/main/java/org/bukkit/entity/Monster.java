// Stand-in for the Paper server API: org.bukkit.entity.Monster, a hostile mob.
package org.bukkit.entity;

public interface Monster extends Mob {
}
