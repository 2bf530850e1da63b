// Stand-in for the Paper server API: org.bukkit.configuration.file.YamlConfiguration, a configuration stored as YAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.util.Map;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private final Yaml yaml;

    public YamlConfiguration() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(2);
        LoaderOptions loaderOptions = new LoaderOptions();
        // SafeConstructor builds only plain YAML types here, so saved Bukkit objects load as maps,
        // unlike Bukkit's own constructor, which rebuilds them.
        yaml = new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions), dumperOptions, loaderOptions);
    }

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) {
            options = new YamlConfigurationOptions();
        }
        return (YamlConfigurationOptions) options;
    }

    @Override
    public String saveToString() {
        Map<String, Object> values = toMap();
        MemoryConfiguration defaults = getDefaults();
        if (options().copyDefaults() && defaults != null) {
            mergeMissing(values, defaults.toMap());
        }
        StringBuilder out = new StringBuilder();
        String header = options().header();
        if (header != null && !header.isEmpty()) {
            for (String line : header.split("\r?\n", -1)) {
                out.append("# ").append(line).append('\n');
            }
            out.append('\n');
        }
        if (!values.isEmpty()) {
            out.append(yaml.dump(values));
        }
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    private static void mergeMissing(Map<String, Object> target, Map<String, Object> defaults) {
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            Object current = target.get(entry.getKey());
            if (current == null) {
                target.put(entry.getKey(), entry.getValue());
            } else if (current instanceof Map && entry.getValue() instanceof Map) {
                mergeMissing((Map<String, Object>) current, (Map<String, Object>) entry.getValue());
            }
        }
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        map.clear();
        Object loaded;
        try {
            loaded = yaml.load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (loaded == null) {
            return;
        }
        if (!(loaded instanceof Map<?, ?> values)) {
            throw new InvalidConfigurationException("Top level is not a map");
        }
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            set(String.valueOf(entry.getKey()), entry.getValue());
        }
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException missing) {
            // A file that does not exist yet loads as an empty configuration.
        } catch (Exception e) {
            // Errors go to standard error here, unlike Bukkit, which logs them through the
            // server's logger.
            System.err.println("Cannot load " + file + ": " + oneLine(e));
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (Exception e) {
            System.err.println("Cannot load configuration from stream: " + oneLine(e));
        }
        return config;
    }

    private static String oneLine(Exception e) {
        String message = e.getMessage() != null ? e.getMessage() : e.toString();
        return message.replaceAll("\\s*\\R\\s*", " ").trim();
    }
}
