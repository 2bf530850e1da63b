// Part of the stand-in Paper server: an entity in a world, with a class per kind the server API tells apart.
package paperstub;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Explosive;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.WitherSkull;

public class StubEntity implements Entity {
    private final EntityType type;
    private final UUID uniqueId = UUID.randomUUID();
    protected volatile Location location;
    private volatile String customName;
    private volatile boolean removed;
    private volatile boolean invulnerable;
    private volatile boolean persistent = true;

    protected StubEntity(EntityType type, Location location) {
        this.type = type;
        this.location = location.clone();
    }

    /** Builds the entity of that type, as the class the server API gives that type. */
    static StubEntity create(EntityType type, Location location) {
        Class<? extends Entity> kind = type.getEntityClass();
        if (kind == Creeper.class) {
            return new StubCreeper(type, location);
        } else if (kind == Monster.class) {
            return new StubMonster(type, location);
        } else if (kind == Mob.class) {
            return new StubMob(type, location);
        } else if (kind == LivingEntity.class) {
            return new StubLivingEntity(type, location);
        } else if (kind == TNTPrimed.class) {
            return new StubTntPrimed(type, location);
        } else if (kind == WitherSkull.class) {
            return new StubWitherSkull(type, location);
        } else if (kind == Fireball.class) {
            return new StubFireball(type, location);
        } else if (kind == Projectile.class) {
            return new StubProjectile(type, location);
        } else if (kind == Explosive.class) {
            return new StubExplosive(type, location);
        } else if (kind == EnderCrystal.class) {
            return new StubEnderCrystal(type, location);
        }
        // A type whose entity class is none of those above gets a plain entity here, whereas the
        // server gives every type an object of its own entity class.
        return new StubEntity(type, location);
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    public void setLocation(Location location) {
        this.location = location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    /** Alive and in a loaded chunk. */
    @Override
    public boolean isValid() {
        return !removed && getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    @Override
    public boolean isDead() {
        return removed;
    }

    @Override
    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    @Override
    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    @Override
    public void remove() {
        removed = true;
        ((StubWorld) getWorld()).removeEntity(this);
    }

    public static class StubLivingEntity extends StubEntity implements LivingEntity {
        // Hostile mobs despawn once no player is near; other living entities stay.
        private volatile boolean removeWhenFarAway;

        protected StubLivingEntity(EntityType type, Location location) {
            super(type, location);
            removeWhenFarAway = Monster.class.isAssignableFrom(type.getEntityClass());
        }

        @Override
        public boolean getRemoveWhenFarAway() {
            return removeWhenFarAway;
        }

        public void setRemoveWhenFarAway(boolean removeWhenFarAway) {
            this.removeWhenFarAway = removeWhenFarAway;
        }
    }

    public static class StubMob extends StubLivingEntity implements Mob {
        protected StubMob(EntityType type, Location location) {
            super(type, location);
        }
    }

    public static class StubMonster extends StubMob implements Monster {
        protected StubMonster(EntityType type, Location location) {
            super(type, location);
        }
    }

    public static class StubCreeper extends StubMonster implements Creeper {
        protected StubCreeper(EntityType type, Location location) {
            super(type, location);
        }
    }

    public static class StubExplosive extends StubEntity implements Explosive {
        protected StubExplosive(EntityType type, Location location) {
            super(type, location);
        }
    }

    public static class StubTntPrimed extends StubExplosive implements TNTPrimed {
        protected StubTntPrimed(EntityType type, Location location) {
            super(type, location);
        }
    }

    public static class StubProjectile extends StubEntity implements Projectile {
        protected StubProjectile(EntityType type, Location location) {
            super(type, location);
        }
    }

    public static class StubFireball extends StubProjectile implements Fireball {
        protected StubFireball(EntityType type, Location location) {
            super(type, location);
        }
    }

    public static class StubWitherSkull extends StubFireball implements WitherSkull {
        protected StubWitherSkull(EntityType type, Location location) {
            super(type, location);
        }
    }

    public static class StubEnderCrystal extends StubEntity implements EnderCrystal {
        protected StubEnderCrystal(EntityType type, Location location) {
            super(type, location);
        }
    }
}
