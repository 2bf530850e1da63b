/*
 * Exercises the redstone features by firing events straight through the plugin manager. click()
 * fires a PlayerInteractEvent and reports whether a listener cancelled it. current() fires a
 * BlockRedstoneEvent offering 15 and returns the current a listener left. The tests cover
 * per-player anti-spam with its blacklist and messages, and the area limiter on placing and
 * interacting. They also cover switching redstone off below a TPS threshold, with excluded
 * components and recovery.
 */
package me.bloodred.perfobooster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

import paperstub.StubPlayer;

class RedstoneFeaturesTest {

    private static boolean click(TestServer test, StubPlayer player, Block block, Action action) {
        PlayerInteractEvent event = new PlayerInteractEvent(player, action, block);
        test.server.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    private static int current(TestServer test, Block block) {
        // The event offers 15 as the new current, so a result of 0 means a listener zeroed it and
        // 15 means it passed unchanged.
        BlockRedstoneEvent event = new BlockRedstoneEvent(block, 15);
        test.server.getPluginManager().callEvent(event);
        return event.getNewCurrent();
    }

    @Test
    void aRedstoneSpammerIsBlockedWithTheMessageThenLetThroughAgain() throws Exception {
        try (TestServer test = TestServer.start(Map.of(
                "redstoneOptimization.playerAntiSpam.maxInteractions", 3,
                "redstoneOptimization.playerAntiSpam.resetPeriod", 20,
                "redstoneOptimization.playerAntiSpam.excludedComponents", List.of("stone_button")))) {
            StubPlayer player = test.server.addPlayer("Spammer");
            Block lever = test.world.getBlockAt(1, 64, 1);
            lever.setType(Material.LEVER);
            Block stone = test.world.getBlockAt(2, 64, 1);
            stone.setType(Material.STONE);
            Block button = test.world.getBlockAt(3, 64, 1);
            button.setType(Material.STONE_BUTTON);
            // Plain stone and the excluded stone button are clicked five times each and never
            // cancelled. They must not count toward the limit of 3, or the first lever click below
            // would already be refused.
            for (int i = 0; i < 5; i++) {
                assertFalse(click(test, player, stone, Action.RIGHT_CLICK_BLOCK));
                assertFalse(click(test, player, button, Action.RIGHT_CLICK_BLOCK));
            }

            // With a limit of 3, the right, left, right clicks all pass, so a left click counts
            // like a right one. The fourth click is cancelled and brings the blacklist message,
            // and the fifth brings the remaining-time message.
            assertEquals(List.of(false, false, false, true, true), List.of(
                    click(test, player, lever, Action.RIGHT_CLICK_BLOCK), click(test, player, lever, Action.LEFT_CLICK_BLOCK),
                    click(test, player, lever, Action.RIGHT_CLICK_BLOCK), click(test, player, lever, Action.RIGHT_CLICK_BLOCK),
                    click(test, player, lever, Action.RIGHT_CLICK_BLOCK)));
            assertEquals(List.of("You have been temporarily blocked from using redstone for 1 seconds due to spam!",
                    "You are temporarily blocked from using redstone! 0 seconds remaining."), player.getActionBarMessages());
            assertTrue(test.console().contains("[PerfoBooster] Player Spammer has been blacklisted for redstone spam for 1 seconds"));

            // This waits for the blacklist to end rather than a fixed number of ticks, then a
            // click passes again.
            test.tickUntil(() -> player.getActionBarMessages().contains("You can now use redstone again!"));
            assertFalse(click(test, player, lever, Action.RIGHT_CLICK_BLOCK));
        }
    }

    @Test
    void theLimiterRefusesComponentsAndInteractionsWhereTheRadiusIsFull() throws Exception {
        try (TestServer test = TestServer.start(Map.of(
                "redstoneOptimization.redstoneLimiter.maxComponents", 3,
                "redstoneOptimization.redstoneLimiter.checkRadius", 4,
                "redstoneOptimization.redstoneLimiter.allowedInteractions", List.of("RIGHT_CLICK"),
                "redstoneOptimization.playerAntiSpam.enabled", false,
                "redstoneOptimization.deactivateRedstone.enabled", false))) {
            StubPlayer player = test.server.addPlayer("Builder");
            // The repeater sits far from the wires below, in an empty radius, so it is allowed. It
            // is also the block whose current is checked last.
            assertTrue(player.placeBlock(test.world.getBlockAt(100, 64, 100), Material.REPEATER));
            for (int x = 0; x < 4; x++) {
                test.world.getBlockAt(x, 64, 0).setType(Material.REDSTONE_WIRE);
            }

            Block fourth = test.world.getBlockAt(0, 64, 2);
            // The lever would make five components within radius 4, the four wires plus itself,
            // against a maximum of 3. So it is refused and the block stays air.
            assertFalse(player.placeBlock(fourth, Material.LEVER));
            assertEquals(Material.AIR, fourth.getType());
            // Stone is not a redstone component, so it is placed and adds no message, leaving the
            // lever's refusal as the only one.
            assertTrue(player.placeBlock(test.world.getBlockAt(0, 64, 3), Material.STONE));
            assertEquals(List.of("Cannot place redstone component: area limit exceeded! (5/3)"), player.getActionBarMessages());

            Block wire = test.world.getBlockAt(1, 64, 0);
            // Only RIGHT_CLICK is in allowedInteractions, so the left click on a wire in the full
            // area is cancelled while the right click passes.
            assertTrue(click(test, player, wire, Action.LEFT_CLICK_BLOCK));
            assertFalse(click(test, player, wire, Action.RIGHT_CLICK_BLOCK));
            // This is index 1 because the lever refusal is message 0 and the allowed right click
            // adds none. The count here is 4, the existing wires.
            assertEquals("Cannot interact with redstone: area limit exceeded! (4/3)", player.getActionBarMessages().get(1));
            // Current changes in the full area are zeroed, while the distant repeater keeps its
            // 15.
            assertEquals(0, current(test, wire));
            assertEquals(15, current(test, test.world.getBlockAt(100, 64, 100)));
        }
    }

    @Test
    void belowTheDeactivationTpsRedstoneIsOffExceptExcludedComponentsUntilTheTpsRecovers() throws Exception {
        try (TestServer test = TestServer.start(Map.of(
                "redstoneOptimization.deactivateRedstone.deactivationTpsThreshold", 18.0,
                "redstoneOptimization.deactivateRedstone.activationTpsThreshold", 19.0,
                "redstoneOptimization.deactivateRedstone.excludedComponents", List.of("REDSTONE_LAMP"),
                "redstoneOptimization.redstoneLimiter.enabled", false))) {
            Block wire = test.world.getBlockAt(0, 64, 0);
            wire.setType(Material.REDSTONE_WIRE);
            Block lamp = test.world.getBlockAt(1, 64, 0);
            lamp.setType(Material.REDSTONE_LAMP);

            test.server.tick(740);
            assertEquals(15, current(test, wire));
            test.slowTick(800);
            // After the 800 ms tick, these ticks let the plugin notice the TPS is below 18 and log
            // the deactivation.
            test.server.tick(70);
            assertTrue(test.console().stream().anyMatch(line -> line.startsWith("[PerfoBooster] Redstone deactivated due to low TPS: ")));
            assertEquals(0, current(test, wire));
            assertEquals(15, current(test, lamp));

            // 800 normal ticks raise the TPS past the activation threshold of 19, and the wire
            // carries 15 again.
            test.server.tick(800);
            assertTrue(test.console().stream().anyMatch(line -> line.startsWith("[PerfoBooster] Redstone reactivated due to improved TPS: ")));
            assertEquals(15, current(test, wire));
        }
    }
}
