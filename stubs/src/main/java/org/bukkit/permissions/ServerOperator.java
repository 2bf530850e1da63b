// Stand-in for the Paper server API: org.bukkit.permissions.ServerOperator, whoever can be a server operator.
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();
}
