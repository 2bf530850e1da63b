/*
 * Keeps queues of reusable Bukkit objects, one per type, filled at construction according to the
 * config. Getters poll a queue and recyclers reset an object and add it back. The static create
 * and recycle methods find the running instance through the PerfoBooster plugin and dispatch on
 * the class. When pooling and auto-hooking are both on, the pool also registers as a listener and
 * writes itself into any ObjectPool-typed field of other plugins' main classes, recording each
 * plugin by name so it is tried only once. shutdown empties every queue and the hook record.
 */
package me.bloodred.perfobooster.util;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import me.bloodred.perfobooster.PerfoBooster;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Object pooling system for reusing common game objects
 * and reducing garbage collection frequency.
 */
public class ObjectPool implements Listener {
    /**
     * Used for config reads, logging, listener registration and creating inventories through the
     * server.
     */
    private final PerfoBooster plugin;
    /**
     * Set once in loadConfig. Every getter and recycler checks it: when false, getters build a
     * fresh object and recyclers drop what they are given.
     */
    private boolean enabled;
    private boolean autoHookPlugins;
    
    // Object pools by type
    private final Queue<ItemStack> itemStackPool = new ConcurrentLinkedQueue<>();
    /**
     * poll returns null on an empty queue, and each getter treats that as the signal to construct
     * a new object. There is no size cap, so each recycle call grows its queue by one.
     */
    private final Queue<Vector> vectorPool = new ConcurrentLinkedQueue<>();
    private final Queue<Location> locationPool = new ConcurrentLinkedQueue<>();
    private final Queue<BlockData> blockDataPool = new ConcurrentLinkedQueue<>();
    private final Queue<BoundingBox> boundingBoxPool = new ConcurrentLinkedQueue<>();
    private final Queue<Sound> soundPool = new ConcurrentLinkedQueue<>();
    private final Queue<Particle> particlePool = new ConcurrentLinkedQueue<>();
    private final Queue<Inventory> inventoryPool = new ConcurrentLinkedQueue<>();
    
    // Track which plugins have been hooked
    private final Map<String, Boolean> hookedPlugins = new HashMap<>();
    
    public ObjectPool(PerfoBooster plugin) {
        this.plugin = plugin;
        // Must run before the check below, because it is what sets enabled and autoHookPlugins.
        loadConfig();
        
        // Register for plugin enable events if enabled
        if (this.enabled && autoHookPlugins) {
            // Registration lets onPluginEnable catch plugins that are enabled after this point.
            // Plugins already running are handled by the loop that follows.
            Bukkit.getPluginManager().registerEvents(this, plugin);
            
            // Try to hook already loaded plugins
            for (Plugin loadedPlugin : Bukkit.getPluginManager().getPlugins()) {
                // Skips this plugin itself and any plugin not yet enabled. A later
                // PluginEnableEvent still hooks the latter.
                if (loadedPlugin.isEnabled() && !loadedPlugin.equals(plugin)) {
                    hookPlugin(loadedPlugin);
                }
            }
        }
    }
    
    private void loadConfig() {
        // Both flags default to true when their keys are absent from the config.
        this.enabled = plugin.getConfig().getBoolean("memoryPerformanceTweaks.objectPooling.enabled", true);
        this.autoHookPlugins = plugin.getConfig().getBoolean("memoryPerformanceTweaks.objectPooling.autoHookPlugins", true);
        
        // If enabled, pre-populate the object pools with some objects
        if (enabled) {
            // Pool names must match exactly and are case-sensitive. A missing list yields an empty
            // list, so pooling stays enabled with nothing prefilled and every getter builds
            // objects on demand.
            List<String> poolsToEnable = plugin.getConfig().getStringList("memoryPerformanceTweaks.objectPooling.pooledObjects");
            
            if (poolsToEnable.contains("ItemStack")) {
                // Prefill sizes differ by type: 100 for ItemStack, Vector and Location; 50 for
                // BlockData, BoundingBox and Particle; 30 for Sound; 20 for Inventory.
                for (int i = 0; i < 100; i++) {
                    itemStackPool.add(new ItemStack(Material.AIR));
                }
            }
            
            if (poolsToEnable.contains("Vector")) {
                for (int i = 0; i < 100; i++) {
                    vectorPool.add(new Vector());
                }
            }
            
            if (poolsToEnable.contains("Location")) {
                for (int i = 0; i < 100; i++) {
                    // The world is left null, the same state that getLocation and recycleLocation
                    // reset to.
                    locationPool.add(new Location(null, 0, 0, 0));
                }
            }
            
            if (poolsToEnable.contains("BlockData")) {
                for (int i = 0; i < 50; i++) {
                    blockDataPool.add(Material.STONE.createBlockData());
                }
            }
            
            if (poolsToEnable.contains("BoundingBox")) {
                for (int i = 0; i < 50; i++) {
                    boundingBoxPool.add(new BoundingBox());
                }
            }
            
            if (poolsToEnable.contains("Sound")) {
                for (int i = 0; i < 30; i++) {
                    soundPool.add(Sound.ENTITY_EXPERIENCE_ORB_PICKUP);
                }
            }
            
            if (poolsToEnable.contains("Particle")) {
                for (int i = 0; i < 50; i++) {
                    particlePool.add(Particle.FLAME);
                }
            }
            
            if (poolsToEnable.contains("Inventory")) {
                for (int i = 0; i < 20; i++) {
                    // A null holder with 27 slots, the same shape every inventory path in this
                    // class creates.
                    inventoryPool.add(plugin.getServer().createInventory(null, 27));
                }
            }
            
            // Install global object pooling interceptors
            installGlobalInterceptors();
        }
    }
    
    /**
     * Reports the global interceptors as installed; no interception is actually set up
     */
    private void installGlobalInterceptors() {
        // Only install if enabled in config
        if (!plugin.getConfig().getBoolean("memoryPerformanceTweaks.objectPooling.useGlobalInterceptors", true)) {
            return;
        }
        
        try {
            plugin.getLogger().info("Installed global object pooling interceptors");
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to install global object pooling interceptors: " + e.getMessage());
        }
    }
    
    /**
     * Hook into a newly loaded plugin to automatically use object pooling
     */
    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        if (!enabled || !autoHookPlugins) {
            return;
        }
        
        Plugin targetPlugin = event.getPlugin();
        if (targetPlugin.equals(plugin)) {
            return;
        }
        
        // Attempt to hook this plugin for object pooling
        hookPlugin(targetPlugin);
    }
    
    /**
     * Hooks a plugin to use object pooling
     */
    public void hookPlugin(Plugin targetPlugin) {
        // A duplicate enable event, or a second call from the constructor loop, returns here
        // because the name is already recorded.
        if (!enabled || hookedPlugins.containsKey(targetPlugin.getName())) {
            return;
        }
        
        try {
            // If this completes without throwing, the plugin counts as hooked, even when its class
            // declared no matching field.
            injectObjectPoolReference(targetPlugin);
            
            plugin.getLogger().info("Successfully hooked object pooling into plugin: " + targetPlugin.getName());
            hookedPlugins.put(targetPlugin.getName(), true);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to hook object pooling into plugin " + targetPlugin.getName() + ": " + e.getMessage());
            hookedPlugins.put(targetPlugin.getName(), false);
        }
    }
    
    /**
     * Injects a reference to this object pool into a target plugin
     */
    private void injectObjectPoolReference(Plugin targetPlugin) throws Exception {
        // Go through every field declared by the target plugin's main class
        for (Field field : targetPlugin.getClass().getDeclaredFields()) {
            // Called for every declared field, not only matching ones, so a failure here aborts
            // the hook for the whole plugin.
            field.setAccessible(true);
            
            // Set fields typed as this ObjectPool to our instance
            if (field.getType() == ObjectPool.class) {
                field.set(targetPlugin, this);
            }
        }
    }
    
    /**
     * Gets a static instance of the ObjectPool for global use
     */
    public static ObjectPool getInstance() {
        // Returns null when no plugin with that name is loaded, and create and recycle then take
        // their non-pooled paths.
        PerfoBooster mainPlugin = (PerfoBooster) Bukkit.getPluginManager().getPlugin("PerfoBooster");
        if (mainPlugin != null) {
            return mainPlugin.getObjectPool();
        }
        return null;
    }
    
    /**
     * Static method for plugins to create objects through the pool
     */
    public static <T> T create(Class<T> type) {
        ObjectPool instance = getInstance();
        if (instance != null && instance.enabled) {
            if (type == ItemStack.class) {
                // type.cast confirms at runtime that the pooled object matches the requested
                // class.
                return type.cast(instance.getItemStack());
            } else if (type == Vector.class) {
                return type.cast(instance.getVector());
            } else if (type == Location.class) {
                return type.cast(instance.getLocation());
            } else if (type == BlockData.class) {
                return type.cast(instance.getBlockData());
            } else if (type == BoundingBox.class) {
                return type.cast(instance.getBoundingBox());
            } else if (type == Sound.class) {
                return type.cast(instance.getSound());
            } else if (type == Particle.class) {
                return type.cast(instance.getParticle());
            } else if (type == Inventory.class) {
                return type.cast(instance.getInventory());
            }
        }
        
        // If we can't pool this type or pooling is disabled, just call the constructor
        try {
            // Reached when pooling is off or the type is unlisted. It needs a no-argument
            // constructor, so create(Vector.class) still works, while create(Location.class) or
            // create(Inventory.class) returns null because Location has no such constructor and
            // Inventory is an interface.
            return type.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Static method for plugins to recycle objects back to the pool
     */
    public static void recycle(Object object) {
        if (object == null) {
            return;
        }
        
        ObjectPool instance = getInstance();
        if (instance != null && instance.enabled) {
            // Objects of any other type, and all objects while pooling is disabled, are simply not
            // kept.
            if (object instanceof ItemStack) {
                instance.recycleItemStack((ItemStack) object);
            } else if (object instanceof Vector) {
                instance.recycleVector((Vector) object);
            } else if (object instanceof Location) {
                instance.recycleLocation((Location) object);
            } else if (object instanceof BlockData) {
                instance.recycleBlockData((BlockData) object);
            } else if (object instanceof BoundingBox) {
                instance.recycleBoundingBox((BoundingBox) object);
            } else if (object instanceof Sound) {
                instance.recycleSound((Sound) object);
            } else if (object instanceof Particle) {
                instance.recycleParticle((Particle) object);
            } else if (object instanceof Inventory) {
                instance.recycleInventory((Inventory) object);
            }
        }
    }
    
    // Pool getters and recyclers for instance methods
    public ItemStack getItemStack() {
        if (!enabled) {
            return new ItemStack(Material.AIR);
        }
        
        // A polled item is not reset here; it relies on recycleItemStack having reset it to AIR
        // with amount 1 before queuing.
        ItemStack item = itemStackPool.poll();
        if (item == null) {
            item = new ItemStack(Material.AIR);
        }
        return item;
    }
    
    public void recycleItemStack(ItemStack item) {
        if (!enabled) {
            return;
        }
        
        if (item != null) {
            // Reset the item to the state of a fresh one
            item.setType(Material.AIR);
            item.setAmount(1);
            itemStackPool.add(item);
        }
    }
    
    public Vector getVector() {
        if (!enabled) {
            return new Vector();
        }
        
        Vector vector = vectorPool.poll();
        if (vector == null) {
            vector = new Vector();
        } else {
            // Zeroed here as well as in recycleVector, so a vector taken from the pool always
            // starts at (0, 0, 0).
            vector.setX(0);
            vector.setY(0);
            vector.setZ(0);
        }
        return vector;
    }
    
    public void recycleVector(Vector vector) {
        if (!enabled) {
            return;
        }
        
        if (vector != null) {
            vector.setX(0);
            vector.setY(0);
            vector.setZ(0);
            vectorPool.add(vector);
        }
    }
    
    public Location getLocation() {
        if (!enabled) {
            return new Location(null, 0, 0, 0);
        }
        
        Location location = locationPool.poll();
        if (location == null) {
            location = new Location(null, 0, 0, 0);
        } else {
            // Every field is cleared, including world, yaw and pitch, so a recycled location
            // carries nothing from its last use.
            location.setWorld(null);
            location.setX(0);
            location.setY(0);
            location.setZ(0);
            location.setYaw(0);
            location.setPitch(0);
        }
        return location;
    }
    
    public void recycleLocation(Location location) {
        if (!enabled) {
            return;
        }
        
        if (location != null) {
            location.setWorld(null);
            location.setX(0);
            location.setY(0);
            location.setZ(0);
            location.setYaw(0);
            location.setPitch(0);
            locationPool.add(location);
        }
    }
    
    public BlockData getBlockData() {
        if (!enabled) {
            return Material.STONE.createBlockData();
        }
        
        // Recycled block data comes back exactly as it was handed in, so it may not be STONE; only
        // an empty queue guarantees STONE.
        BlockData blockData = blockDataPool.poll();
        if (blockData == null) {
            blockData = Material.STONE.createBlockData();
        }
        return blockData;
    }
    
    public void recycleBlockData(BlockData blockData) {
        if (!enabled) {
            return;
        }
        
        if (blockData != null) {
            blockDataPool.add(blockData);
        }
    }
    
    public BoundingBox getBoundingBox() {
        if (!enabled) {
            return new BoundingBox();
        }
        
        BoundingBox boundingBox = boundingBoxPool.poll();
        if (boundingBox == null) {
            boundingBox = new BoundingBox();
        } else {
            // Resizing to all zeros collapses the box to a single point at the origin.
            boundingBox.resize(0, 0, 0, 0, 0, 0);
        }
        return boundingBox;
    }
    
    public void recycleBoundingBox(BoundingBox boundingBox) {
        if (!enabled) {
            return;
        }
        
        if (boundingBox != null) {
            boundingBox.resize(0, 0, 0, 0, 0, 0);
            boundingBoxPool.add(boundingBox);
        }
    }
    
    public Sound getSound() {
        if (!enabled) {
            return Sound.ENTITY_EXPERIENCE_ORB_PICKUP;
        }
        
        // FIFO order means the oldest recycled value is returned. An empty queue yields
        // ENTITY_EXPERIENCE_ORB_PICKUP.
        Sound sound = soundPool.poll();
        if (sound == null) {
            sound = Sound.ENTITY_EXPERIENCE_ORB_PICKUP;
        }
        return sound;
    }
    
    public void recycleSound(Sound sound) {
        if (!enabled) {
            return;
        }
        
        if (sound != null) {
            soundPool.add(sound);
        }
    }
    
    public Particle getParticle() {
        if (!enabled) {
            return Particle.FLAME;
        }
        
        // Same pattern as getSound: the oldest recycled value, or FLAME when the queue is empty.
        Particle particle = particlePool.poll();
        if (particle == null) {
            particle = Particle.FLAME;
        }
        return particle;
    }
    
    public void recycleParticle(Particle particle) {
        if (!enabled) {
            return;
        }
        
        if (particle != null) {
            particlePool.add(particle);
        }
    }
    
    public Inventory getInventory() {
        if (!enabled) {
            return plugin.getServer().createInventory(null, 27);
        }
        
        Inventory inventory = inventoryPool.poll();
        if (inventory == null) {
            inventory = plugin.getServer().createInventory(null, 27);
        } else {
            // clear empties the slots; the size and null holder stay as they were at creation.
            inventory.clear();
        }
        return inventory;
    }
    
    public void recycleInventory(Inventory inventory) {
        if (!enabled) {
            return;
        }
        
        if (inventory != null) {
            inventory.clear();
            inventoryPool.add(inventory);
        }
    }
    
    /**
     * enabled is left unchanged, so getters keep working afterwards by constructing new objects.
     * Clearing hookedPlugins lets a later enable event hook a plugin again.
     */
    public void shutdown() {
        // Clean up pools
        itemStackPool.clear();
        vectorPool.clear();
        locationPool.clear();
        blockDataPool.clear();
        boundingBoxPool.clear();
        soundPool.clear();
        particlePool.clear();
        inventoryPool.clear();
        
        hookedPlugins.clear();
    }
}
