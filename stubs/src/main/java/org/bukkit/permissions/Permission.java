// Stand-in for the Paper server API: org.bukkit.permissions.Permission, a permission node with its default.
package org.bukkit.permissions;

public class Permission {
    private final String name;
    private final String description;
    private final PermissionDefault defaultValue;

    public Permission(String name, String description, PermissionDefault defaultValue) {
        this.name = name;
        this.description = description == null ? "" : description;
        // A null default stays null here; Bukkit puts OP in its place.
        this.defaultValue = defaultValue;
    }

    public Permission(String name, PermissionDefault defaultValue) {
        this(name, null, defaultValue);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }
}
