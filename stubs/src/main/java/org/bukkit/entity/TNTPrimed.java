// Stand-in for the Paper server API: org.bukkit.entity.TNTPrimed, primed TNT.
package org.bukkit.entity;

public interface TNTPrimed extends Explosive {
}
