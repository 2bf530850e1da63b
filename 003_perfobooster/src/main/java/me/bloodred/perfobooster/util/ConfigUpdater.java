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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.nodes.NodeId;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.resolver.Resolver;

/**
 * Handles updating configuration files by adding default values for new options
 * while preserving existing user settings. Also includes descriptive comments
 * for each configuration option.
 */
public class ConfigUpdater {
    /**
     * Comment lines read from the bundled default config, keyed by dotted path; the empty path ""
     * holds the lines before the first key.
     */
    private final JavaPlugin plugin;
    private final String configFileName;
    /**
     * Keeps insertion order, so comments are looked up in the order they appear in the resource
     * file.
     */
    private final Map<String, List<String>> commentsMap = new LinkedHashMap<>();
    /**
     * Dotted paths found by the raw-line scan and by the parsed YAML; a user key outside this set
     * and outside the defaults is dropped on update.
     */
    private final Set<String> knownKeys = new HashSet<>();
    /**
     * Paths written in block list form ("- item" lines) when the file is regenerated.
     */
    private final Set<String> listKeys = new HashSet<>();
    
    /**
     * Create a new ConfigUpdater for the specified config file
     * 
     * @param plugin The plugin instance
     * @param configFileName The name of the config file (e.g., "config.yml")
     */
    public ConfigUpdater(JavaPlugin plugin, String configFileName) {
        this.plugin = plugin;
        this.configFileName = configFileName;
        // Runs once at construction, so the known keys and comments reflect the default resource
        // present at that moment and are never refreshed.
        loadDefaultConfig();
    }
    
    /**
     * Load the default configuration from the plugin resources
     * Parse both the config file and extract comments
     */
    private void loadDefaultConfig() {
        try {
            // Get the default config from plugin resources
            InputStream defaultConfigStream = plugin.getResource(configFileName);
            // If the resource is missing, both sets and the comment map stay empty, and update()
            // then treats every user key absent from the defaults as unknown.
            if (defaultConfigStream == null) {
                plugin.getLogger().warning("Could not find default " + configFileName + " in plugin resources!");
                return;
            }
            
            // Read the raw default config lines to extract comments
            List<String> lines = new ArrayList<>();
            // The resource is read twice: once here as raw text to keep comments, and once below
            // as YAML. The stream is consumed here, so the YAML load opens a fresh one.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(defaultConfigStream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
            
            // Parse comments from raw lines
            parseCommentsAndKeys(lines);
            
            // Also load the YAML to have a ConfigurationSection
            YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(
                new InputStreamReader(plugin.getResource(configFileName), StandardCharsets.UTF_8));
            // Merges the keys from the real YAML parse with the ones from the line scan, which
            // catches paths the indentation-based scan may miss.
            collectAllKeys(defaultConfig, "");
            
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to load default config: " + e.getMessage());
        }
    }
    
    /**
     * Parse both comments and keys from the raw config file content
     * 
     * @param lines The lines of the config file
     */
    private void parseCommentsAndKeys(List<String> lines) {
        // Comment and blank lines collected since the last key. They are attached to the next key
        // and then cleared.
        List<String> currentComments = new ArrayList<>();
        String currentPath = "";
        // Indentation counts only leading spaces (see getIndentation), so the path tracking
        // assumes the defaults are indented with spaces.
        int currentIndentation = 0;
        // Maps each indentation width seen so far to the last full path opened at that width. For
        // example, "a:" at 0 and "b:" at 2 record 0→"a" and 2→"a.b".
        Map<Integer, String> indentationToPath = new HashMap<>();
        boolean inList = false;
        String listParentPath = "";
        
        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
            String line = lines.get(lineIndex);
            String trimmedLine = line.trim();
            
            // Skip empty lines but preserve them in comments
            if (trimmedLine.isEmpty()) {
                // Blank lines are kept only inside a comment block, so blank lines before the
                // first comment do not create an entry.
                if (!currentComments.isEmpty()) {
                    currentComments.add("");
                }
                continue;
            }
            
            // Store comments
            if (trimmedLine.startsWith("#")) {
                currentComments.add(line);
                continue;
            }
            
            // Handle list items
            if (trimmedLine.startsWith("-")) {
                // List item lines never form keys, even if they contain a colon. This is why "-
                // name: x" entries inside a list are not recorded as paths.
                inList = true;
                continue;
            }
            
            // Check if we're no longer in a list
            if (inList && !trimmedLine.startsWith("-")) {
                // See if this line has no more indentation than the parent of the list
                int indentation = getIndentation(line);
                // The list ends once a line sits at or left of the indentation of the key that
                // owned it.
                if (indentation <= currentIndentation) {
                    inList = false;
                }
            }
            
            // Process configuration key
            if (trimmedLine.contains(":")) {
                int indentation = getIndentation(line);
                // Only the text before the first colon is the key, so "key: a:b" yields "key".
                String key = trimmedLine.split(":", 2)[0].trim();
                
                // Determine the path based on indentation
                if (indentation > currentIndentation) {
                    // We're going deeper
                    indentationToPath.put(indentation, 
                            currentPath.isEmpty() ? key : currentPath + "." + key);
                } else if (indentation < currentIndentation) {
                    // We're going back up a level or more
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
                        // At the same width the last segment is a sibling, so it is replaced. For
                        // example, "a.b" followed by "c" gives "a.c".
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
                // Every branch above stores this width first, so this lookup is never null.
                currentPath = indentationToPath.get(indentation);
                
                // Check if this is a list key (followed by list items)
                boolean endsWithColon = trimmedLine.endsWith(":");
                String nextLine = "";
                for (int i = lineIndex + 1; i < lines.size(); i++) {
                    nextLine = lines.get(i).trim();
                    if (!nextLine.isEmpty() && !nextLine.startsWith("#")) {
                        break;
                    }
                }
                
                if (endsWithColon && nextLine.startsWith("-")) {
                    listKeys.add(currentPath);
                }
                
                // Store comments for this key; those before the first key are the header, kept
                // under the empty path
                if (!currentComments.isEmpty()) {
                    // Copies the list because currentComments is reused for the next key.
                    commentsMap.put(knownKeys.isEmpty() ? "" : currentPath, new ArrayList<>(currentComments));
                    currentComments.clear();
                }
                
                // Track known keys
                knownKeys.add(currentPath);
            }
        }
    }
    
    /**
     * Get the indentation level of a line (number of leading spaces)
     */
    private int getIndentation(String line) {
        // Counts only spaces. A tab or any other character ends the count, so "\tkey:" has
        // indentation 0.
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
     * Collect all keys from a configuration section recursively
     * 
     * @param section The configuration section
     * @param parentPath The parent path (for recursion)
     */
    private void collectAllKeys(ConfigurationSection section, String parentPath) {
        // getKeys(false) returns direct children only. Recursion builds the dotted paths, such as
        // "a" and then "a.b".
        for (String key : section.getKeys(false)) {
            String fullPath = parentPath.isEmpty() ? key : parentPath + "." + key;
            knownKeys.add(fullPath);
            
            // Lists parsed from YAML are registered here even when the line scan did not detect
            // them.
            if (section.isList(key)) {
                listKeys.add(fullPath);
            }
            
            if (section.isConfigurationSection(key)) {
                collectAllKeys(section.getConfigurationSection(key), fullPath);
            }
        }
    }
    
    /**
     * Update the configuration file with new options and descriptions
     * 
     * @return true if the file was updated successfully
     */
    public boolean update() {
        try {
            File configFile = new File(plugin.getDataFolder(), configFileName);
            
            // When no file exists, the bundled default of this file is written and true is
            // returned without merging or adding comments.
            if (!configFile.exists()) {
                // If the config doesn't exist, just save the default one
                plugin.saveResource(configFileName, false);
                return true;
            }
            
            // Load the existing user config
            YamlConfiguration userConfig;
            try {
                // If loading fails, the current file is backed up and then overwritten with the
                // bundled resource.
                userConfig = YamlConfiguration.loadConfiguration(configFile);
            } catch (Exception e) {
                plugin.getLogger().severe("Config file is invalid. Creating backup and using default. Error: " + e.getMessage());
                backupConfig(configFile);
                // Passing true replaces the existing file.
                plugin.saveResource(configFileName, true);
                return true;
            }
            
            // Load the default config
            YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(
                new InputStreamReader(plugin.getResource(configFileName), StandardCharsets.UTF_8));
            
            // Compare and identify missing options
            boolean updated = false;
            
            // Find missing keys from default config
            for (String key : defaultConfig.getKeys(true)) {
                // A user value is never overwritten. Only paths the user lacks entirely receive
                // the default.
                if (!userConfig.contains(key) && !defaultConfig.isConfigurationSection(key)) {
                    userConfig.set(key, defaultConfig.get(key));
                    updated = true;
                    plugin.getLogger().info("Added missing config option: " + key);
                }
            }
            
            // Check for orphaned keys not in our known keys list
            List<String> toRemove = new ArrayList<>();
            // A user key is removed only when it is absent from both the scanned key set and the
            // default YAML.
            for (String key : userConfig.getKeys(true)) {
                if (!knownKeys.contains(key) && !defaultConfig.contains(key) && 
                    !defaultConfig.isConfigurationSection(key)) {
                    toRemove.add(key);
                }
            }
            
            // Remove any orphaned keys
            for (String key : toRemove) {
                userConfig.set(key, null);
                updated = true;
                plugin.getLogger().info("Removed unknown config option: " + key);
            }
            
            // Returns false when nothing was added or removed. In that case the file, including
            // its formatting and comments, is left untouched.
            if (!updated) {
                // No update needed
                return false;
            }
            
            // Create a backup of the current config
            backupConfig(configFile);
            
            // Write the updated config with comments
            String updatedConfig = generateUpdatedConfig(userConfig, defaultConfig);
            // The whole file is regenerated from known keys and comments rather than patched, so
            // any formatting outside that model is replaced.
            Files.writeString(configFile.toPath(), updatedConfig, StandardCharsets.UTF_8);
            
            // Reload the config; the plugin keeps only config.yml in memory
            if (configFileName.equals("config.yml")) {
                plugin.reloadConfig();
            }
            
            return true;
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to update config: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Generate an updated config file with comments
     * 
     * @param userConfig The user's current config
     * @param defaultConfig The default config
     * @return The updated config content
     */
    private String generateUpdatedConfig(YamlConfiguration userConfig, YamlConfiguration defaultConfig) {
        StringBuilder builder = new StringBuilder();
        
        // Add header comment
        if (commentsMap.containsKey("")) {
            for (String comment : commentsMap.get("")) {
                builder.append(comment).append("\n");
            }
            builder.append("\n");
        }
        
        // Write each key and value with its appropriate comment
        Set<String> topLevelKeys = new LinkedHashSet<>();
        // knownKeys is a HashSet, so the order of top-level keys in the output is not guaranteed
        // to match the default file.
        for (String key : knownKeys) {
            if (!key.contains(".")) {
                topLevelKeys.add(key);
            }
        }
        
        // Process top-level sections
        for (String topKey : topLevelKeys) {
            // Only top-level keys from the defaults and the line scan are written. A user
            // top-level key absent from both was removed above.
            writeConfigSection(builder, userConfig, defaultConfig, topKey, "", 0);
        }
        
        return builder.toString();
    }
    
    /**
     * Write a section of the config with its comment
     * 
     * @param builder The StringBuilder to write to
     * @param userConfig The user's config
     * @param defaultConfig The default config
     * @param key The key to write
     * @param parentPath The parent path
     * @param indentLevel The indentation level
     */
    private void writeConfigSection(StringBuilder builder, YamlConfiguration userConfig, 
                                    YamlConfiguration defaultConfig, String key, 
                                    String parentPath, int indentLevel) {
        String fullPath = parentPath.isEmpty() ? key : parentPath + "." + key;
        // Each nesting level is indented by two spaces. For example, level 2 uses four spaces.
        String spaces = " ".repeat(indentLevel * 2);
        
        // Write comments if they exist
        List<String> comments = commentsMap.get(fullPath);
        if (comments != null) {
            // Add a blank line before comments for readability, if not at the beginning
            if (builder.length() > 0 && !builder.toString().endsWith("\n\n")) {
                builder.append("\n");
            }
            
            for (String comment : comments) {
                if (!comment.trim().isEmpty()) {
                    // Comments are re-indented to the key's current depth, whatever their original
                    // indentation was.
                    builder.append(spaces).append(comment.trim()).append("\n");
                } else {
                    builder.append("\n");
                }
            }
        }
        
        // Handle sections vs values
        if (defaultConfig.isConfigurationSection(fullPath) || userConfig.isConfigurationSection(fullPath)) {
            // It's a section
            builder.append(spaces).append(key).append(":\n");
            
            // Find all keys in this section
            Set<String> childKeys = new LinkedHashSet<>();
            
            // From default config
            ConfigurationSection defaultSection = defaultConfig.getConfigurationSection(fullPath);
            if (defaultSection != null) {
                childKeys.addAll(defaultSection.getKeys(false));
            }
            
            // From user config
            ConfigurationSection userSection = userConfig.getConfigurationSection(fullPath);
            if (userSection != null) {
                childKeys.addAll(userSection.getKeys(false));
            }
            
            // Process children
            for (String childKey : childKeys) {
                writeConfigSection(builder, userConfig, defaultConfig, childKey, fullPath, indentLevel + 1);
            }
        } else {
            // It's a value
            if (listKeys.contains(fullPath)) {
                // Handle lists specially
                builder.append(spaces).append(key).append(":");
                
                List<?> list = userConfig.getList(fullPath);
                // Only a missing user list falls back to the default list; a user's empty list
                // stays empty.
                if (list != null && !list.isEmpty()) {
                    builder.append("\n");
                    for (Object item : list) {
                        // List items are indented two spaces deeper than their key.
                        builder.append(spaces).append("  - ").append(formatValue(item)).append("\n");
                    }
                } else {
                    // If missing, check default
                    List<?> listOrDefault = list != null ? list : defaultConfig.getList(fullPath);
                    if (listOrDefault != null && !listOrDefault.isEmpty()) {
                        builder.append("\n");
                        for (Object item : listOrDefault) {
                            builder.append(spaces).append("  - ").append(formatValue(item)).append("\n");
                        }
                    } else {
                        builder.append(" []\n");
                    }
                }
            } else {
                // Handle regular values
                Object value = userConfig.get(fullPath, defaultConfig.get(fullPath));
                builder.append(spaces).append(key).append(": ").append(formatValue(value)).append("\n");
            }
        }
    }
    
    /**
     * Format a value for YAML output
     * 
     * @param value The value to format
     * @return The formatted string
     */
    private String formatValue(Object value) {
        if (value == null) {
            return "null";
        }
        
        if (value instanceof String str) {
            // Strings with special characters need quotes
            if (str.isEmpty() || str.contains(":") || str.contains("#") || 
                str.contains("'") || str.contains("\"") || str.contains("\n") ||
                str.matches("\\d+\\.\\d+") || str.matches("\\d+") || !str.equals(str.trim()) ||
                str.matches("(?s)[-?!&*|>%@`].*|.*[\\r,\\[\\]{}].*") ||
                new Resolver().resolve(NodeId.scalar, str, true) != Tag.STR) {
                // Backslashes, double quotes and line breaks are escaped as YAML double-quoted
                // scalars require.
                return "\"" + str.replace("\\", "\\\\").replace("\"", "\\\"")
                        .replace("\n", "\\n").replace("\r", "\\r") + "\"";
            }
            return str;
        } else if (value instanceof Boolean) {
            // Booleans and numbers are written as plain YAML scalars.
            return value.toString();
        } else if (value instanceof Number) {
            return value.toString();
        } else if (value instanceof List<?> list) {
            // Nested lists are written in flow form
            return list.stream().map(this::formatValue).collect(Collectors.joining(", ", "[", "]"));
        } else if (value instanceof Map<?, ?> map) {
            return map.entrySet().stream().map(e -> formatValue(e.getKey()) + ": " + formatValue(e.getValue()))
                    .collect(Collectors.joining(", ", "{", "}"));
        }
        
        // Default to string representation for other types
        return value.toString();
    }
    
    /**
     * Create a backup of the config file before updating
     * 
     * @param configFile The config file to back up
     * @throws IOException If the backup fails
     */
    private void backupConfig(File configFile) throws IOException {
        if (!configFile.exists()) {
            return;
        }
        
        File backupDir = new File(plugin.getDataFolder(), "backups");
        if (!backupDir.exists() && !backupDir.mkdirs()) {
            plugin.getLogger().warning("Could not create backups directory!");
            return;
        }
        
        // Use the current time in milliseconds as the timestamp
        String timestamp = String.valueOf(System.currentTimeMillis());
        
        File backupFile = new File(backupDir, configFileName + "." + timestamp + ".bak");
        Files.copy(configFile.toPath(), backupFile.toPath());
    }
    
    /**
     * Gets all known keys from the default config
     * 
     * @return Unmodifiable set of known config keys
     */
    public Set<String> getKnownKeys() {
        // Read-only view. Changes made by this class remain visible through it.
        return Collections.unmodifiableSet(knownKeys);
    }
    
    /**
     * Gets all comments extracted from the default config
     * 
     * @return Unmodifiable map of paths to comments
     */
    public Map<String, List<String>> getCommentsMap() {
        return Collections.unmodifiableMap(commentsMap);
    }
}
