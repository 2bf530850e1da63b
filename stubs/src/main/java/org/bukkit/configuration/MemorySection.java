// Stand-in for the Paper server API: org.bukkit.configuration.MemorySection, a configuration section kept in memory.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemoryConfiguration root;
    private final String path;

    /** Constructor for the root; only MemoryConfiguration may use it. */
    protected MemorySection() {
        this.root = (MemoryConfiguration) this;
        this.path = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        this.root = parent.root;
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    /** The value stored in this configuration itself (no defaults), or null. */
    private Object find(String key) {
        if (key.isEmpty()) {
            return this;
        }
        MemorySection section = this;
        // The path separator is always '.' here; Bukkit reads it from the root's options, where it
        // can be changed.
        String[] parts = key.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof MemorySection)) {
                return null;
            }
            section = (MemorySection) next;
        }
        return section.map.get(parts[parts.length - 1]);
    }

    /** The value for the same path in the root's defaults, or null. */
    private Object defaultValue(String key) {
        MemoryConfiguration defaults = root.getDefaults();
        if (defaults == null || defaults == root) {
            return null;
        }
        String full = path.isEmpty() ? key : key.isEmpty() ? path : path + "." + key;
        return defaults.get(full);
    }

    private boolean copyDefaults() {
        return root.options().copyDefaults();
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(keys, "", deep);
        if (copyDefaults() && defaultValue("") instanceof ConfigurationSection defaultSection) {
            keys.addAll(defaultSection.getKeys(deep));
        }
        return keys;
    }

    private void collectKeys(Set<String> keys, String prefix, boolean deep) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(prefix + entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection child) {
                child.collectKeys(keys, prefix + entry.getKey() + ".", true);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return copyDefaults() ? get(path) != null : find(path) != null;
    }

    @Override
    public Object get(String path) {
        Object value = find(path);
        return value != null ? value : defaultValue(path);
    }

    @Override
    public Object get(String path, Object def) {
        Object value = find(path);
        return value != null ? value : def;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection section = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof MemorySection)) {
                if (value == null) {
                    return;
                }
                next = new MemorySection(section, parts[i]);
                section.map.put(parts[i], next);
            }
            section = (MemorySection) next;
        }
        String last = parts[parts.length - 1];
        if (value == null) {
            section.map.remove(last);
        } else if (value instanceof MemorySection other) {
            section.createSectionFrom(last, other.toMap());
        } else if (value instanceof Map<?, ?> values) {
            section.createSectionFrom(last, values);
        } else {
            section.map.put(last, value);
        }
    }

    private MemorySection createSectionFrom(String key, Map<?, ?> values) {
        MemorySection child = new MemorySection(this, key);
        map.put(key, child);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            child.set(String.valueOf(entry.getKey()), entry.getValue());
        }
        return child;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public String getString(String path) {
        Object def = defaultValue(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = find(path);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, defaultValue(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return find(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, defaultValue(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return find(path) instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return find(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return find(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        Object value = get(path);
        return value instanceof List<?> list ? list : null;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }

    @Override
    public void addDefault(String path, Object value) {
        root.addDefault(path.isEmpty() ? this.path : this.path.isEmpty() ? path : this.path + "." + path, value);
    }

    /** This section's own values as nested plain maps and lists (sections turned into maps). */
    public Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            result.put(entry.getKey(), plain(entry.getValue()));
        }
        return result;
    }

    private static Object plain(Object value) {
        if (value instanceof MemorySection section) {
            return section.toMap();
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            for (Object item : list) {
                copy.add(plain(item));
            }
            return copy;
        }
        return value;
    }
}
