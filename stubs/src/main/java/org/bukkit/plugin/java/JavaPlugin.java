// Stand-in for the Paper server API: org.bukkit.plugin.java.JavaPlugin, the base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File configFile;
    private ClassLoader classLoader;
    private LifecycleEventManager<Plugin> lifecycleManager;
    private Logger logger;
    private FileConfiguration newConfig;
    private boolean enabled;

    /**
     * Does nothing here, unlike Bukkit, whose constructor throws unless the class was loaded by
     * its plug-in class loader.
     */
    public JavaPlugin() {
    }

    /** Called by the loader right after the main class is built. */
    final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader,
            LifecycleEventManager<Plugin> lifecycleManager) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        this.classLoader = classLoader;
        this.lifecycleManager = lifecycleManager;
        // A plain JDK logger under the plug-in's name; Bukkit's plug-in logger also puts that name
        // in front of each message.
        this.logger = Logger.getLogger(description.getName());
    }

    final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public LifecycleEventManager<Plugin> getLifecycleManager() {
        return lifecycleManager;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    /** The file of that name inside the plug-in, or null when it has none. */
    public InputStream getResource(String filename) {
        // No check on filename here; Bukkit throws IllegalArgumentException for a null one before
        // asking the class loader.
        try {
            URL url = classLoader.getResource(filename);
            if (url == null) {
                return null;
            }
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a file of the plug-in into its data folder; an existing copy is kept unless replace is set. */
    public void saveResource(String resourcePath, boolean replace) {
        // No check for a null or empty path and no turning of backslashes into slashes here, both
        // of which Bukkit does first.
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
        }
        File outFile = new File(dataFolder, resourcePath);
        try (in) {
            if (outFile.exists() && !replace) {
                logger.warning("Could not save " + outFile.getName() + " to " + outFile + " because it already exists.");
                return;
            }
            outFile.getParentFile().mkdirs();
            Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + outFile.getName() + " to " + outFile + ": " + e.getMessage());
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    /** Loaded on first use through reloadConfig(), which a plug-in may override. */
    public FileConfiguration getConfig() {
        if (newConfig == null) {
            reloadConfig();
        }
        return newConfig;
    }

    /** Reads config.yml from the data folder, with the plug-in's own config.yml as its defaults. */
    public void reloadConfig() {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
        newConfig = config;
    }
}
