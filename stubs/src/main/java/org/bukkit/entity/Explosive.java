// Stand-in for the Paper server API: org.bukkit.entity.Explosive, an entity that explodes.
package org.bukkit.entity;

public interface Explosive extends Entity {
}
