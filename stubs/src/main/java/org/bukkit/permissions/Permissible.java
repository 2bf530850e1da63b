// Stand-in for the Paper server API: org.bukkit.permissions.Permissible, whoever holds permissions.
package org.bukkit.permissions;

public interface Permissible extends ServerOperator {
    boolean hasPermission(String name);
}
