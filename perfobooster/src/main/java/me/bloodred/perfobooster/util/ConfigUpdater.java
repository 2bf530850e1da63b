package me.bloodred.perfobooster.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import me.bloodred.perfobooster.PerfoBooster;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.yaml.snakeyaml.nodes.NodeId;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.resolver.Resolver;

/**
 * Utility class to handle config.yml updates while preserving comments and structure
 * This class ensures that new options from updated config.yml are added to user config
 * while maintaining user changes and preserving original structure and comments
 */
public class ConfigUpdater {
    private final PerfoBooster plugin;
    private final String configFileName;
    private final Map<String, List<String>> commentsMap = new LinkedHashMap<>();
    private final Set<String> knownKeys = new LinkedHashSet<>();
    private final Set<String> listKeys = new LinkedHashSet<>();
    private final List<String> topLevelKeyOrder = new ArrayList<>();

    /**
     * Creates a new config updater
     *
     * @param plugin The plugin instance
     * @param configFileName The name of the config file
     */
    public ConfigUpdater(PerfoBooster plugin, String configFileName) {
        this.plugin = plugin;
        this.configFileName = configFileName;
        loadDefaultConfig();
    }

    /**
     * Loads and parses the default config from resources
     */
    private void loadDefaultConfig() {
        try {
            InputStream defaultConfigStream = plugin.getResource(configFileName);
            if (defaultConfigStream == null) {
                plugin.getServer().getConsoleSender().sendMessage(
                        plugin.getPrefix().append(Component.text("Could not find default " + configFileName + " in plugin resources!").color(TextColor.color(0xFFFF00)))
                );
                return;
            }

            // Read lines from stream
            List<String> lines = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(defaultConfigStream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }

            // Parse comments and keys
            parseCommentsAndKeys(lines);

            // Load the configuration to get all keys
            YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(plugin.getResource(configFileName), StandardCharsets.UTF_8));
            // Runs after the line parse, so list and key information from the parsed YAML is added
            // on top of what the text scan found.
            collectAllKeys(defaultConfig, "");

        } catch (IOException e) {
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(Component.text("Failed to load default config: " + e.getMessage()).color(TextColor.color(0xFF0000)))
            );
        }
    }

    /**
     * Parses comments from config file and associates them with the next config key
     * Preserves original comment structure and placement
     *
     * @param lines The lines of the config file
     */
    private void parseCommentsAndKeys(List<String> lines) {
        List<String> currentComments = new ArrayList<>();
        List<String> headerComments = new ArrayList<>();
        String currentPath = "";
        int currentIndentation = 0;
        Map<Integer, String> indentationToPath = new HashMap<>();
        boolean inList = false;
        boolean headerProcessed = false;

        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
            String line = lines.get(lineIndex);
            String trimmedLine = line.trim();

            // Handle comments and empty lines
            if (trimmedLine.isEmpty()) {
                if (!headerProcessed) {
                    headerComments.add("");
                } else if (!currentComments.isEmpty()) {
                    currentComments.add("");
                }
                continue;
            }

            if (trimmedLine.startsWith("#")) {
                if (!headerProcessed) {
                    headerComments.add(line);
                } else {
                    currentComments.add(line);
                }
                continue;
            }

            // Process the first non-comment line to end header comments
            if (!headerProcessed) {
                headerProcessed = true;
                if (!headerComments.isEmpty()) {
                    commentsMap.put("__HEADER__", new ArrayList<>(headerComments));
                }
            }

            // Handle lists
            if (trimmedLine.startsWith("-")) {
                inList = true;
                continue;
            }

            // Leaving list mode depends on currentIndentation, which still holds the indentation
            // of the key that owns the list.
            if (inList && !trimmedLine.startsWith("-")) {
                int indentation = getIndentation(line);
                if (indentation <= currentIndentation) {
                    inList = false;
                }
            }

            // Process key
            if (trimmedLine.contains(":")) {
                int indentation = getIndentation(line);
                // Only the text before the first colon is taken as the key, so a value containing
                // colons does not change the key name.
                String key = trimmedLine.split(":", 2)[0].trim();

                // Build hierarchical path
                if (indentation > currentIndentation) {
                    // Going deeper
                    indentationToPath.put(indentation, currentPath.isEmpty() ? key : currentPath + "." + key);
                } else if (indentation < currentIndentation) {
                    // Coming back up, find appropriate path
                    String parentPath = indentationToPath.getOrDefault(indentation, "");
                    if (!parentPath.isEmpty()) {
                        int lastDot = parentPath.lastIndexOf('.');
                        if (lastDot != -1) {
                            currentPath = parentPath.substring(0, lastDot);
                            indentationToPath.put(indentation, currentPath.isEmpty() ? key : currentPath + "." + key);
                        } else {
                            currentPath = "";
                            indentationToPath.put(indentation, key);
                        }
                    } else {
                        currentPath = "";
                        indentationToPath.put(indentation, key);
                    }
                } else {
                    // Same level
                    if (!currentPath.isEmpty()) {
                        int lastDot = currentPath.lastIndexOf('.');
                        if (lastDot != -1) {
                            currentPath = currentPath.substring(0, lastDot);
                        } else {
                            currentPath = "";
                        }
                    }
                    indentationToPath.put(indentation, currentPath.isEmpty() ? key : currentPath + "." + key);
                }

                currentIndentation = indentation;
                // The stored path is always the one just recorded for this indentation, so every
                // branch above only decides what gets written under that indentation.
                currentPath = indentationToPath.get(indentation);

                if (indentation == 0 && !topLevelKeyOrder.contains(key)) {
                    topLevelKeyOrder.add(key);
                }

                // Check if the next non-empty line starts with '-', which would mean this is a list
                boolean endsWithColon = trimmedLine.endsWith(":");
                String nextLine = "";
                for (int i = lineIndex + 1; i < lines.size(); i++) {
                    nextLine = lines.get(i).trim();
                    if (!nextLine.isEmpty() && !nextLine.startsWith("#")) {
                        break;
                    }
                }

                // A key counts as a list only when its line ends with a colon and the next line
                // that is neither blank nor a comment starts with a dash; "key: []" is picked up
                // later by collectAllKeys instead.
                if (endsWithColon && nextLine.startsWith("-")) {
                    listKeys.add(currentPath);
                }

                // Add current comments to the map with the full path
                if (!currentComments.isEmpty()) {
                    commentsMap.put(currentPath, new ArrayList<>(currentComments));
                    currentComments.clear();
                }

                // Add path to known keys
                knownKeys.add(currentPath);
            }
        }
    }

    /**
     * Gets the indentation level of a line
     *
     * @param line The line to check
     * @return The number of spaces at the beginning of the line
     */
    private int getIndentation(String line) {
        int count = 0;
        for (char c : line.toCharArray()) {
            if (c == ' ') {
                count++;
            } else {
                break;
            }
        }
        return count;
    }

    /**
     * Collects all keys from a section and its subsections
     *
     * @param section The section to process
     * @param parentPath The parent path
     */
    private void collectAllKeys(ConfigurationSection section, String parentPath) {
        // getKeys(false) returns only direct children; recursion builds dotted paths such as
        // "a.b.c" that match the text scan's paths.
        for (String key : section.getKeys(false)) {
            String fullPath = parentPath.isEmpty() ? key : parentPath + "." + key;
            knownKeys.add(fullPath);

            // Check if it's a list
            if (section.isList(key)) {
                listKeys.add(fullPath);
            }

            if (section.isConfigurationSection(key)) {
                collectAllKeys(section.getConfigurationSection(key), fullPath);
            }
        }
    }

    /**
     * Updates the user's config file with any new options from the plugin's config
     * Preserves comments from the original config
     *
     * @return true if the config was updated
     */
    public boolean update() {
        try {
            File configFile = new File(plugin.getDataFolder(), configFileName);

            // If config doesn't exist, just save the default one
            if (!configFile.exists()) {
                plugin.saveResource(configFileName, false);
                return true;
            }

            // Load user config
            YamlConfiguration userConfig;
            try {
                userConfig = YamlConfiguration.loadConfiguration(configFile);
            } catch (Exception e) {
                // If there's a problem with the existing config, create a backup and use default
                plugin.getServer().getConsoleSender().sendMessage(
                        plugin.getPrefix().append(Component.text("Config file is invalid. Creating backup and using default. Error: " + e.getMessage()).color(TextColor.color(0xFF0000)))
                );
                backupConfig(configFile);
                // Overwrites the broken file with the bundled default after a copy has been kept.
                plugin.saveResource(configFileName, true);
                return true;
            }

            // Load default config
            YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(
                    plugin.getResource(configFileName), StandardCharsets.UTF_8));

            boolean updated = false;

            // Add missing options from default config
            for (String key : defaultConfig.getKeys(true)) {
                // Sections themselves are skipped, since setting a leaf also creates its parent
                // sections.
                if (!userConfig.contains(key) && !defaultConfig.isConfigurationSection(key)) {
                    userConfig.set(key, defaultConfig.get(key));
                    updated = true;
                    plugin.getServer().getConsoleSender().sendMessage(
                            plugin.getPrefix().append(Component.text("Added missing config option: ").color(TextColor.color(0x00FF00))).append(Component.text(key).color(TextColor.color(0xFFFFFF)))
                    );
                }
            }

            // Remove orphaned keys that don't exist in the default config
            List<String> toRemove = new ArrayList<>();
            for (String key : userConfig.getKeys(true)) {
                // A key is removed only when neither the template scan nor the default YAML knows
                // it, so user entries that are merely commented are kept only if they are still in
                // the template.
                if (!knownKeys.contains(key) && !defaultConfig.contains(key) && !defaultConfig.isConfigurationSection(key)) {
                    toRemove.add(key);
                }
            }

            // Keys are gathered first and removed afterwards so the key set is not changed while
            // it is still being read.
            for (String key : toRemove) {
                userConfig.set(key, null);
                updated = true;
                plugin.getServer().getConsoleSender().sendMessage(
                        plugin.getPrefix().append(Component.text("Removed unknown config option: ").color(TextColor.color(0xFFFF00))).append(Component.text(key).color(TextColor.color(0xFFFFFF)))
                );
            }

            // If we made changes, save the config while preserving comments
            if (updated) {
                // Create a backup before saving
                backupConfig(configFile);

                // Generate the updated config with comments
                String updatedConfig = generateUpdatedConfig(userConfig, defaultConfig);

                // Write the updated config to file
                Files.writeString(configFile.toPath(), updatedConfig, StandardCharsets.UTF_8);
                // Reload makes the plugin's in-memory config match the rewritten file; the plugin
                // keeps only config.yml in memory.
                if (configFileName.equals("config.yml")) {
                    plugin.reloadConfig();
                }
                return true;
            }

            // An unchanged config is never rewritten, so the user's own formatting and comments
            // are kept until an option is added or removed.
            return false;
        } catch (IOException e) {
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(Component.text("Failed to update config: " + e.getMessage()).color(TextColor.color(0xFF0000)))
            );
            return false;
        }
    }

    /**
     * Generates the updated config preserving comments
     *
     * @param userConfig The user's configuration
     * @param defaultConfig The default configuration
     * @return The updated config with comments
     */
    private String generateUpdatedConfig(YamlConfiguration userConfig, YamlConfiguration defaultConfig) {
        StringBuilder builder = new StringBuilder();

        // Add header comments if available
        List<String> headerComments = commentsMap.get("__HEADER__");
        if (headerComments != null) {
            for (String comment : headerComments) {
                if (!comment.trim().isEmpty()) {
                    builder.append(comment).append("\n");
                } else {
                    builder.append("\n");
                }
            }

            if (!headerComments.isEmpty()) {
                builder.append("\n"); // Add an extra newline after header
            }
        }

        // Process top-level keys in original order from config.yml template
        for (String topKey : topLevelKeyOrder) {
            if (knownKeys.contains(topKey)) {
                writeConfigSection(builder, userConfig, defaultConfig, topKey, "", 0);
            }
        }

        return builder.toString();
    }

    /**
     * Writes a section of the config with its comments
     *
     * @param builder The StringBuilder to append to
     * @param userConfig The user's configuration
     * @param defaultConfig The default configuration
     * @param key The current key
     * @param parentPath The parent path
     * @param indentLevel The indentation level
     */
    private void writeConfigSection(StringBuilder builder, YamlConfiguration userConfig,
                                    YamlConfiguration defaultConfig, String key, String parentPath, int indentLevel) {
        // Build the full path (for comments lookup and section checking)
        String fullPath = parentPath.isEmpty() ? key : parentPath + "." + key;

        // Indentation for this level
        String spaces = " ".repeat(indentLevel * 2);

        // Add comments if available
        List<String> comments = commentsMap.get(fullPath);
        if (comments != null && !comments.isEmpty()) {
            // Adds one blank line before a commented top-level section unless the output already
            // ends in a blank line, so sections stay separated without doubling gaps.
            if (builder.length() > 0 && !builder.toString().endsWith("\n\n") && indentLevel == 0) {
                builder.append("\n"); // Add a newline before top-level sections
            }

            for (String comment : comments) {
                if (!comment.trim().isEmpty()) {
                    // Keep the original comment indentation
                    String originalComment = comment.startsWith("#") ? comment : comment.trim();
                    builder.append(spaces).append(originalComment).append("\n");
                } else {
                    builder.append("\n");
                }
            }
        }

        // Get the value from user config or default if not present
        if (defaultConfig.isConfigurationSection(fullPath) || (userConfig.isConfigurationSection(fullPath))) {
            // It's a section - write the key without any value
            builder.append(spaces).append(key).append(":\n");

            // Collect all child keys from both user and default configs
            Set<String> childKeys = new LinkedHashSet<>();

            // Add child keys from default config
            ConfigurationSection defaultSection = defaultConfig.getConfigurationSection(fullPath);
            if (defaultSection != null) {
                childKeys.addAll(defaultSection.getKeys(false));
            }

            // Add any keys from user config that might not be in default
            ConfigurationSection userSection = userConfig.getConfigurationSection(fullPath);
            if (userSection != null) {
                childKeys.addAll(userSection.getKeys(false));
            }

            // Write child sections
            for (String childKey : childKeys) {
                writeConfigSection(builder, userConfig, defaultConfig, childKey, fullPath, indentLevel + 1);
            }
        } else {
            // It's a value - try to get from user config first, fall back to default
            if (listKeys.contains(fullPath)) {
                // Handle list values
                builder.append(spaces).append(key).append(":");
                List<?> list = userConfig.getList(fullPath);
                // Only a missing user list falls back to the default list; a list the user emptied
                // stays empty.
                if (list == null) {
                    // Fall back to default values
                    list = defaultConfig.getList(fullPath);
                }

                if (list != null && !list.isEmpty()) {
                    builder.append("\n");
                    for (Object item : list) {
                        builder.append(spaces).append("  - ").append(formatValue(item)).append("\n");
                    }
                } else {
                    builder.append(" []\n");
                }
            } else {
                // Handle regular values
                Object value = userConfig.get(fullPath, defaultConfig.get(fullPath));
                builder.append(spaces).append(key).append(": ").append(formatValue(value)).append("\n");
            }
        }
    }

    /**
     * Formats a value for YAML output
     *
     * @param value The value to format
     * @return The formatted value
     */
    private String formatValue(Object value) {
        if (value == null) {
            return "null";
        } else if (value instanceof String str) {
            // Add quotes for strings that need them
            if (str.isEmpty() || str.contains(":") || str.contains("#") || str.contains("'") ||
                    str.contains("\"") || str.contains("\n") || str.matches("\\d+\\.\\d+") ||
                    str.matches("\\d+") || !str.equals(str.trim()) ||
                    str.matches("(?s)[-?!&*|>%@`].*|.*[\\r,\\[\\]{}].*") ||
                    new Resolver().resolve(NodeId.scalar, str, true) != Tag.STR) {
                // Backslashes, double quotes and line breaks are escaped as YAML double-quoted
                // scalars require.
                return "\"" + str.replace("\\", "\\\\").replace("\"", "\\\"")
                        .replace("\n", "\\n").replace("\r", "\\r") + "\"";
            }
            return str;
        } else if (value instanceof Boolean) {
            return value.toString();
        } else if (value instanceof Number) {
            return value.toString();
        } else if (value instanceof List<?> list) {
            // Lists nested inside list items are written in flow form.
            return list.stream().map(this::formatValue).collect(Collectors.joining(", ", "[", "]"));
        } else if (value instanceof Map<?, ?> map) {
            return map.entrySet().stream().map(e -> formatValue(e.getKey()) + ": " + formatValue(e.getValue()))
                    .collect(Collectors.joining(", ", "{", "}"));
        } else {
            return value.toString();
        }
    }

    /**
     * Creates a backup of the config file
     *
     * @param configFile The config file to back up
     * @throws IOException If the backup fails
     */
    private void backupConfig(File configFile) throws IOException {
        if (!configFile.exists()) {
            return;
        }

        // Create backups directory if it doesn't exist
        File backupDir = new File(plugin.getDataFolder(), "backups");
        // When the folder cannot be created the backup is skipped with a warning and the caller
        // goes on to overwrite the config.
        if (!backupDir.exists() && !backupDir.mkdirs()) {
            plugin.getServer().getConsoleSender().sendMessage(
                    plugin.getPrefix().append(Component.text("Could not create backups directory!").color(TextColor.color(0xFFFF00)))
            );
            return;
        }

        // Create a backup with timestamp
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The millisecond timestamp keeps backups apart; two backups in the same millisecond would
        // collide and Files.copy would throw because the target already exists.
        File backupFile = new File(backupDir, configFileName + "." + timestamp + ".tmp");
        Files.copy(configFile.toPath(), backupFile.toPath());
    }

    /**
     * Gets all config keys known to the plugin
     *
     * @return Set of all known config keys
     */
    public Set<String> getKnownKeys() {
        return Collections.unmodifiableSet(knownKeys);
    }

    /**
     * Gets the comments map
     *
     * @return Map of config keys to their comments
     */
    public Map<String, List<String>> getCommentsMap() {
        return Collections.unmodifiableMap(commentsMap);
    }
}
