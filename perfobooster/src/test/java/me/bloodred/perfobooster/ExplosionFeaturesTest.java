/*
 * Tests the explosion features on a stub server per test: capping explosion sizes, blocking TNT
 * chain reactions, and turning explosion types off by toggle or when TPS drops. The prime helper
 * spawns the source entity and fires an ExplosionPrimeEvent. The tests then read the radius,
 * yield, block list or cancelled flag that the handlers leave.
 */
package me.bloodred.perfobooster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.junit.jupiter.api.Test;

class ExplosionFeaturesTest {

    /**
     * Spawns the entity at the given x on y 64, z 0, and returns the fired event so callers can
     * read its radius or cancelled flag.
     */
    private static ExplosionPrimeEvent prime(TestServer test, EntityType type, double x, float radius) {
        Entity entity = test.world.spawn(new Location(test.world, x, 64, 0), type);
        ExplosionPrimeEvent event = new ExplosionPrimeEvent(entity, radius);
        test.server.getPluginManager().callEvent(event);
        return event;
    }

    @Test
    void explosionSizesAreCappedPerSourceAndAWitherSkullFollowsItsOwnCap() throws Exception {
        // Only size capping is on here, so neither anti-chain nor deactivation can cancel a prime.
        try (TestServer test = TestServer.start(Map.of(
                "explosionOptimization.maxExplosionYield.enabled", true,
                "explosionOptimization.maxExplosionYield.maxWitherSkullYield", 2.0,
                "explosionOptimization.maxExplosionYield.excludedExplosions", List.of("end_crystal"),
                "explosionOptimization.antiChainExplosions.enabled", false,
                "explosionOptimization.deactivateExplosions.enabled", false))) {
            List<Float> radii = new ArrayList<>();
            for (EntityType type : List.of(EntityType.TNT, EntityType.CREEPER, EntityType.FIREBALL, EntityType.WITHER_SKULL,
                    EntityType.END_CRYSTAL, EntityType.ZOMBIE)) {
                radii.add(prime(test, type, 0, 9.0f).getRadius());
            }
            // A radius of 9 is cut to 4 for TNT, 3 for a creeper, 1 for a fireball, the configured
            // 2 for a wither skull, and 4 for a zombie. It stays 9 for the excluded end crystal. A
            // creeper at 3.5 also drops to 3.
            assertEquals(List.of(4.0f, 3.0f, 1.0f, 2.0f, 9.0f, 4.0f), radii);
            assertEquals(3.0f, prime(test, EntityType.CREEPER, 0, 3.5f).getRadius());

            Entity creeper = test.world.spawn(new Location(test.world, 0, 64, 0), EntityType.CREEPER);
            EntityExplodeEvent entityExplosion = new EntityExplodeEvent(creeper, creeper.getLocation(), new ArrayList<>(), 5.0f);
            test.server.getPluginManager().callEvent(entityExplosion);
            // Explode events get the same caps: a creeper's yield of 5 becomes 3, and a block
            // explosion's 9 becomes 4.
            assertEquals(3.0f, entityExplosion.getYield());
            BlockExplodeEvent blockExplosion = new BlockExplodeEvent(test.world.getBlockAt(0, 64, 0), new ArrayList<>(), 9.0f);
            test.server.getPluginManager().callEvent(blockExplosion);
            assertEquals(4.0f, blockExplosion.getYield());
        }
    }

    @Test
    void tntCaughtInABlastDoesNotChainAndNearbyPrimesWithinTheCooldownAreCancelled() throws Exception {
        try (TestServer test = TestServer.start(Map.of("explosionOptimization.deactivateExplosions.enabled", false))) {
            // Anti-chain is on by default here. The first TNT prime passes. Its blast then drops
            // the TNT block from the block list but keeps the stone, so that TNT is not set off.
            assertFalse(prime(test, EntityType.TNT, 0, 4.0f).isCancelled());
            Block tnt = test.world.getBlockAt(2, 64, 0);
            tnt.setType(Material.TNT);
            Block stone = test.world.getBlockAt(3, 64, 0);
            stone.setType(Material.STONE);
            Entity source = test.world.spawn(new Location(test.world, 0, 64, 0), EntityType.TNT);
            EntityExplodeEvent blast = new EntityExplodeEvent(source, source.getLocation(), new ArrayList<>(List.of(tnt, stone)), 1.0f);
            test.server.getPluginManager().callEvent(blast);
            assertEquals(List.of(stone), blast.blockList());

            // Within the cooldown, a TNT prime 5 blocks away is cancelled, but a creeper at the
            // same spot and TNT 40 blocks away are not. After 21 ticks, TNT at x 5 primes again.
            assertTrue(prime(test, EntityType.TNT, 5, 4.0f).isCancelled());
            assertFalse(prime(test, EntityType.CREEPER, 5, 3.0f).isCancelled());
            assertFalse(prime(test, EntityType.TNT, 40, 4.0f).isCancelled());

            test.server.tick(21);
            assertFalse(prime(test, EntityType.TNT, 5, 4.0f).isCancelled());
        }
    }

    @Test
    void explosionTypesAreDeactivatedByTheirTogglesAndAllAreAtLowTps() throws Exception {
        // With no toggle overrides, TNT and fireballs are cancelled. Wither skulls pass because
        // their toggle is off here, and creepers pass while TPS stays healthy.
        try (TestServer test = TestServer.start(Map.of(
                "explosionOptimization.deactivateExplosions.deactivateWitherSkulls", false,
                "explosionOptimization.deactivateExplosions.tpsThreshold", 19.0,
                "explosionOptimization.deactivateExplosions.checkIntervalTicks", 10,
                "explosionOptimization.antiChainExplosions.enabled", false))) {
            assertTrue(prime(test, EntityType.TNT, 0, 4.0f).isCancelled());
            assertTrue(prime(test, EntityType.FIREBALL, 0, 1.0f).isCancelled());
            assertFalse(prime(test, EntityType.WITHER_SKULL, 0, 1.0f).isCancelled());
            assertFalse(prime(test, EntityType.CREEPER, 0, 3.0f).isCancelled());
            // An explosion sound at 0, 64, 0 is expected among the world's recorded effects after
            // these primes.
            assertTrue(test.world.getEffects().contains("sound ENTITY_GENERIC_EXPLODE at 0,64,0"));

            // The slowed tick is expected to bring TPS under the 19 threshold, and the next 10
            // ticks allow a check at the 10-tick interval. After that even creepers are cancelled,
            // and a block explosion loses its blocks while its yield drops to 0.
            test.server.tick(20);
            test.slowTick(500);
            test.server.tick(10);
            assertTrue(prime(test, EntityType.CREEPER, 0, 3.0f).isCancelled());
            Block stone = test.world.getBlockAt(1, 64, 0);
            BlockExplodeEvent blockExplosion = new BlockExplodeEvent(test.world.getBlockAt(0, 64, 0), new ArrayList<>(List.of(stone)), 4.0f);
            test.server.getPluginManager().callEvent(blockExplosion);
            assertEquals(List.of(), blockExplosion.blockList());
            assertEquals(0.0f, blockExplosion.getYield());
        }
    }
}
