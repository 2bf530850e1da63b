// Stand-in for the Paper server API: org.bukkit.configuration.ConfigurationOptions, options of a configuration root.
package org.bukkit.configuration;

public class ConfigurationOptions {
    private boolean copyDefaults;

    public ConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }
}
