/*
 * Covers the entity features on a stub server started per test. These are aggressive despawning of
 * far listed entities, per-chunk limits on breeding and spawner spawns, and mob AI disabling.
 * Entities are spawned in the stub world and events are fired through the plugin manager. The
 * tests then read back cancelled flags, dead flags and console lines.
 */
package me.bloodred.perfobooster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.SpawnerSpawnEvent;
import org.junit.jupiter.api.Test;

import paperstub.StubEntity;

class EntityFeaturesTest {

    @Test
    void despawnerRemovesFarListedEntitiesButKeepsNearNamedAndNonDespawningOnes() throws Exception {
        // The type list mixes case and holds an invalid name. The invalid one is only logged, and
        // the far zombie's removal shows the lowercase zombie entry still matched.
        try (TestServer test = TestServer.start(Map.of(
                "entityManagement.aggressiveDespawning.entityTypes", List.of("zombie", "COW", "NOT_A_TYPE"),
                "entityManagement.aggressiveDespawning.checkInterval", 1))) {
            assertTrue(test.console().contains("[PerfoBooster] Invalid entity type in config for aggressiveDespawning: NOT_A_TYPE"));
            test.server.addPlayer("Steve");
            // Only the unnamed zombie 200 blocks out is expected removed. The zombie at 20 blocks
            // is near and the named one is kept. The listed cow is kept as a non-despawning
            // entity, and the skeleton is not listed.
            StubEntity farZombie = test.world.spawn(new Location(test.world, 200, 64, 0), EntityType.ZOMBIE);
            StubEntity nearZombie = test.world.spawn(new Location(test.world, 20, 64, 0), EntityType.ZOMBIE);
            StubEntity namedZombie = test.world.spawn(new Location(test.world, 200, 64, 10), EntityType.ZOMBIE);
            namedZombie.setCustomName("Bob");
            StubEntity farCow = test.world.spawn(new Location(test.world, 200, 64, 20), EntityType.COW);
            StubEntity farSkeleton = test.world.spawn(new Location(test.world, 200, 64, 30), EntityType.SKELETON);

            test.server.tick(130);
            assertTrue(farZombie.isDead());
            assertFalse(nearZombie.isDead());
            assertFalse(namedZombie.isDead());
            assertFalse(farCow.isDead());
            assertFalse(farSkeleton.isDead());
        }
    }

    @Test
    void farmLimiterCancelsBreedingAndSpawnerSpawnsOverTheChunkLimitUntilItsReset() throws Exception {
        // With a breed limit of 2, the third breed in the first cow's chunk is cancelled, while a
        // cow in chunk 2 (x 40) starts its own count. With a spawner limit of 1, the second spawn
        // from the same chunk is cancelled. After 1200 ticks both counts are expected to be reset.
        try (TestServer test = TestServer.start(Map.of(
                "entityManagement.farmRateLimiting.breedLimit", 2,
                "entityManagement.farmRateLimiting.spawnerLimit", 1))) {
            LivingEntity cow = (LivingEntity) test.world.spawn(new Location(test.world, 5, 64, 5), EntityType.COW);
            LivingEntity otherChunkCow = (LivingEntity) test.world.spawn(new Location(test.world, 40, 64, 5), EntityType.COW);
            assertFalse(breed(test, cow));
            assertFalse(breed(test, cow));
            assertTrue(breed(test, cow));
            assertFalse(breed(test, otherChunkCow));

            test.world.getBlockAt(8, 64, 8).setType(Material.SPAWNER);
            CreatureSpawner spawner = (CreatureSpawner) test.world.getBlockAt(8, 64, 8).getState();
            assertFalse(spawn(test, spawner));
            assertTrue(spawn(test, spawner));

            test.server.tick(1200);
            assertFalse(breed(test, cow));
            assertFalse(spawn(test, spawner));
        }
    }

    /**
     * Fires a breed event with this one parent and reports whether a handler cancelled it.
     */
    static boolean breed(TestServer test, LivingEntity parent) {
        EntityBreedEvent event = new EntityBreedEvent(parent);
        test.server.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    /**
     * Each call spawns a new zombie at the spawner, then reports whether its SpawnerSpawnEvent was
     * cancelled.
     */
    private static boolean spawn(TestServer test, CreatureSpawner spawner) {
        SpawnerSpawnEvent event = new SpawnerSpawnEvent(test.world.spawn(spawner.getLocation(), EntityType.ZOMBIE), spawner);
        test.server.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    /**
     * A zombie is a Mob and an armor stand is not, so only the zombie's two target events are
     * expected cancelled.
     */
    @Test
    void disabledMobAiCancelsTheTargetEventsOfMobsOnly() throws Exception {
        try (TestServer test = TestServer.start(Map.of("entityManagement.disableMobAI.enabled", true))) {
            StubEntity zombie = test.world.spawn(new Location(test.world, 5, 64, 5), EntityType.ZOMBIE);
            StubEntity armorStand = test.world.spawn(new Location(test.world, 6, 64, 5), EntityType.ARMOR_STAND);

            EntityTargetEvent target = new EntityTargetEvent(zombie);
            EntityTargetLivingEntityEvent targetLiving = new EntityTargetLivingEntityEvent(zombie);
            EntityTargetEvent notAMob = new EntityTargetEvent(armorStand);
            for (EntityTargetEvent event : List.of(target, targetLiving, notAMob)) {
                test.server.getPluginManager().callEvent(event);
            }
            assertEquals(List.of(true, true, false), List.of(target.isCancelled(), targetLiving.isCancelled(), notAMob.isCancelled()));
        }
    }
}
