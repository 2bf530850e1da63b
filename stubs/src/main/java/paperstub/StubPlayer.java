// Part of the stand-in Paper server: a connected player, who receives messages and acts in the world.
package paperstub;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerMoveEvent;

public class StubPlayer extends StubEntity.StubLivingEntity implements Player {
    private final StubServer server;
    private final String name;
    private final SenderState state = new SenderState(false);
    private final List<String> actionBar = new ArrayList<>();
    private volatile boolean online = true;
    private volatile int viewDistance;
    private volatile int simulationDistance;

    StubPlayer(StubServer server, String name, Location location) {
        super(EntityType.PLAYER, location);
        this.server = server;
        this.name = name;
        this.viewDistance = location.getWorld().getViewDistance();
        this.simulationDistance = location.getWorld().getSimulationDistance();
        setPersistent(false);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean isOp() {
        return state.op;
    }

    public void setOp(boolean op) {
        state.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        return state.hasPermission(permission);
    }

    /** Grants (or, with false, denies) one permission to this player. */
    public void grant(String permission, boolean value) {
        state.grant(permission, value);
    }

    @Override
    public void sendMessage(Component message) {
        state.receive(SenderState.plain(message));
    }

    @Override
    public void sendMessage(String message) {
        state.receive(message);
    }

    @Override
    public void sendActionBar(Component message) {
        synchronized (actionBar) {
            actionBar.add(SenderState.plain(message));
        }
    }

    /** The chat messages received so far, as plain text. */
    public List<String> getMessages() {
        return state.messages();
    }

    public void clearMessages() {
        state.clear();
    }

    /** The action bar messages received so far, as plain text. */
    public List<String> getActionBarMessages() {
        synchronized (actionBar) {
            return List.copyOf(actionBar);
        }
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

    @Override
    public void setSimulationDistance(int simulationDistance) {
        this.simulationDistance = simulationDistance;
    }

    /** Walks to a place: the move event fires first, and a cancelled move leaves the player where they were. */
    public boolean move(Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(this, getLocation(), to);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        setLocation(event.getTo());
        event.getTo().getChunk();
        return true;
    }

    /** Places a block: it is set first and the place event fires; a cancelled place puts back what was there. */
    public boolean placeBlock(Block block, Material type) {
        Material before = block.getType();
        block.setType(type);
        BlockPlaceEvent event = new BlockPlaceEvent(block, this);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            block.setType(before);
        }
        return !event.isCancelled();
    }

    /** Breaks a block: the break event fires while the block is still there, and the block goes unless it is cancelled. */
    public boolean breakBlock(Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, this);
        server.getPluginManager().callEvent(event);
        return !event.isCancelled() && block.breakNaturally();
    }
}
