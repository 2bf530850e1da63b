// Stand-in for the Paper server API: org.bukkit.Tag, a named group of materials.
package org.bukkit;

public interface Tag<T extends Keyed> {
    Tag<Material> LEAVES = material -> material.name().endsWith("_LEAVES");
    Tag<Material> LOGS = material -> material.name().endsWith("_LOG") || material.name().endsWith("_WOOD")
            || material.name().endsWith("_STEM") || material.name().endsWith("_HYPHAE");

    boolean isTagged(T item);
}
