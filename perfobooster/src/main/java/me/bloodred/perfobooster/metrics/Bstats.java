package me.bloodred.perfobooster.metrics;

import org.bstats.bukkit.Metrics;
import org.bukkit.plugin.Plugin;

/**
 * Starts bStats metrics for the plugin under its bStats id. bStats keeps its own settings in
 * plugins/bStats/config.yml, where server owners can switch it off.
 */
public class Bstats {

    public Bstats(Plugin plugin, int pluginId) {
        new Metrics(plugin, pluginId);
    }
}
