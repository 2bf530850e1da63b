// Stand-in for the Paper server API: org.bukkit.entity.Entity, a thing that lives in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    EntityType getType();

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    String getCustomName();

    boolean isValid();

    boolean isDead();

    boolean isInvulnerable();

    /** True when the entity is saved with its chunk, as almost every entity is. */
    boolean isPersistent();

    void remove();
}
