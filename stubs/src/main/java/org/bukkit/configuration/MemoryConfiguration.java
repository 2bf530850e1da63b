// Stand-in for the Paper server API: org.bukkit.configuration.MemoryConfiguration, an in-memory configuration root with optional defaults.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection {
    protected MemoryConfiguration defaults;
    protected ConfigurationOptions options;

    public void setDefaults(MemoryConfiguration defaults) {
        // Null is accepted here and clears the defaults, unlike Bukkit, which rejects null.
        this.defaults = defaults;
    }

    public MemoryConfiguration getDefaults() {
        return defaults;
    }

    @Override
    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new MemoryConfiguration();
        }
        defaults.set(path, value);
    }

    public ConfigurationOptions options() {
        if (options == null) {
            options = new ConfigurationOptions();
        }
        return options;
    }
}
