package worldgen;

import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

/** Another plug-in on the test server: it generates the chunks it is asked for. */
public class WorldGenPlugin extends JavaPlugin {

    public void generate(World world, int chunkX, int chunkZ) {
        // The returned chunk is not used; asking for it is what loads or generates it.
        world.getChunkAt(chunkX, chunkZ);
    }
}
