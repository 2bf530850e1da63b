// Stand-in for the Paper server API: org.bukkit.configuration.file.YamlConfigurationOptions, options of a YAML configuration.
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationOptions;

public class YamlConfigurationOptions extends ConfigurationOptions {
    private String header;

    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    public String header() {
        return header;
    }

    @Override
    public YamlConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }
}
