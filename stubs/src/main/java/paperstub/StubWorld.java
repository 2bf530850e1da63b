// Part of the stand-in Paper server: a world of blocks, chunks that load and unload, and entities.
package paperstub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

public class StubWorld implements World {
    private final StubServer server;
    private final String name;
    private final long seed;
    private final Location spawnLocation;
    private final Map<Long, StubChunk> loadedChunks = new ConcurrentHashMap<>();
    private final Set<Long> generatedChunks = ConcurrentHashMap.newKeySet();
    private final Map<Position, Cell> cells = new ConcurrentHashMap<>();
    private final List<StubEntity> entities = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private volatile int viewDistance;
    private volatile int simulationDistance;

    /** A block position. */
    record Position(int x, int y, int z) {
    }

    /** What is stored of one block: its type, whether leaves were placed by a player, its light and spawner delays. */
    static final class Cell {
        final Material type;
        volatile boolean persistent;
        volatile int light;
        volatile int minSpawnDelay = 200;
        volatile int maxSpawnDelay = 800;

        Cell(Material type) {
            this.type = type;
        }
    }

    StubWorld(StubServer server, String name, long seed) {
        this.server = server;
        this.name = name;
        this.seed = seed;
        this.spawnLocation = new Location(this, 0, 64, 0);
        this.viewDistance = server.getViewDistance();
        this.simulationDistance = server.getSimulationDistance();
    }

    StubServer getServer() {
        return server;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Location getSpawnLocation() {
        return spawnLocation.clone();
    }

    @Override
    public StubBlock getBlockAt(int x, int y, int z) {
        return new StubBlock(this, x, y, z);
    }

    Cell cell(int x, int y, int z) {
        return cells.get(new Position(x, y, z));
    }

    void setCell(int x, int y, int z, Material type) {
        if (type == Material.AIR) {
            cells.remove(new Position(x, y, z));
        } else {
            cells.put(new Position(x, y, z), new Cell(type));
        }
    }

    /** The positions of the stored blocks in one chunk. */
    List<Position> positionsIn(int chunkX, int chunkZ) {
        List<Position> positions = new ArrayList<>();
        for (Position position : cells.keySet()) {
            if (position.x() >> 4 == chunkX && position.z() >> 4 == chunkZ) {
                positions.add(position);
            }
        }
        return positions;
    }

    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /** The chunk at those chunk coordinates, loaded first (and generated, the first time) when it is not. */
    @Override
    public synchronized StubChunk getChunkAt(int x, int z) {
        StubChunk chunk = loadedChunks.get(key(x, z));
        if (chunk == null) {
            chunk = new StubChunk(this, x, z);
            boolean newChunk = generatedChunks.add(key(x, z));
            loadedChunks.put(key(x, z), chunk);
            server.getPluginManager().callEvent(new ChunkLoadEvent(chunk, newChunk));
        }
        return chunk;
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return loadedChunks.containsKey(key(x, z));
    }

    @Override
    public StubChunk[] getLoadedChunks() {
        return loadedChunks.values().toArray(new StubChunk[0]);
    }

    /** Unloads a chunk: the unload event fires, then the entities not saved with it are gone. */
    synchronized boolean unloadChunk(StubChunk chunk) {
        if (!isChunkLoaded(chunk.getX(), chunk.getZ())) {
            return false;
        }
        server.getPluginManager().callEvent(new ChunkUnloadEvent(chunk));
        loadedChunks.remove(key(chunk.getX(), chunk.getZ()));
        for (StubEntity entity : entities) {
            Location location = entity.getLocation();
            if (!(entity instanceof Player) && !entity.isPersistent()
                    && location.getBlockX() >> 4 == chunk.getX() && location.getBlockZ() >> 4 == chunk.getZ()) {
                entity.remove();
            }
        }
        return true;
    }

    /** Slime chunks follow the game's own rule from the world seed. */
    boolean isSlimeChunk(int x, int z) {
        Random random = new Random(seed + (long) (x * x * 0x4c1906) + (long) (x * 0x5ac0db)
                + (long) (z * z) * 0x4307a7L + (long) (z * 0x5f24f) ^ 0x3ad8025fL);
        return random.nextInt(10) == 0;
    }

    /** Puts a new entity of that type into the world, loading its chunk. */
    public StubEntity spawn(Location location, EntityType type) {
        StubEntity entity = StubEntity.create(type, location);
        addEntity(entity);
        return entity;
    }

    void addEntity(StubEntity entity) {
        entity.getLocation().getChunk();
        entities.add(entity);
    }

    void removeEntity(StubEntity entity) {
        entities.remove(entity);
    }

    /** The entities in loaded chunks, players included. */
    @Override
    public List<Entity> getEntities() {
        List<Entity> loaded = new ArrayList<>();
        for (StubEntity entity : entities) {
            if (entity.isValid()) {
                loaded.add(entity);
            }
        }
        return loaded;
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (StubEntity entity : entities) {
            if (entity instanceof Player player && player.isOnline()) {
                players.add(player);
            }
        }
        return players;
    }

    @Override
    public int getMinHeight() {
        // This stub uses the same height range for every world; in Paper the range comes from the
        // world's dimension type, so the nether, for one, starts at 0.
        return -64;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    @Override
    public int getViewDistance() {
        return viewDistance;
    }

    @Override
    public void setViewDistance(int viewDistance) {
        this.viewDistance = viewDistance;
    }

    @Override
    public int getSimulationDistance() {
        return simulationDistance;
    }

    public void setSimulationDistance(int simulationDistance) {
        this.simulationDistance = simulationDistance;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // This stub only records the sound as text for getEffects; Paper sends it to the players
        // nearby.
        events.add("sound " + sound + " at " + location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ());
    }

    @Override
    public boolean createExplosion(Location location, float power, boolean setFire, boolean breakBlocks, Entity source) {
        // This stub only records the explosion, ignores setFire, breakBlocks and source, and
        // always returns true; Paper damages entities, may break blocks or set fires, and returns
        // false when the explosion is cancelled.
        events.add("explosion of power " + power + " at " + location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ());
        return true;
    }

    /** The sounds played and explosions made in this world, oldest first. */
    public List<String> getEffects() {
        return List.copyOf(events);
    }

    @Override
    public void save() {
        // The stand-in keeps its worlds in memory only, so there is nothing to write.
    }
}
