// Stand-in for the Paper server API: org.bukkit.Keyed, a thing that a Tag can hold.
package org.bukkit;

public interface Keyed {
}
