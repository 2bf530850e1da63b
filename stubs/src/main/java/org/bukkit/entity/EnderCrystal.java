// Stand-in for the Paper server API: org.bukkit.entity.EnderCrystal, an end crystal.
package org.bukkit.entity;

public interface EnderCrystal extends Entity {
}
