// Stand-in for the Paper server API: org.bukkit.entity.EntityType, the kinds of entity and the type each is.
package org.bukkit.entity;

public enum EntityType {
    /**
     * Types here map to broad interfaces, unlike Bukkit, where each has its own, such as Item for
     * ITEM.
     */
    ITEM(Entity.class),
    EXPERIENCE_ORB(Entity.class),
    ARMOR_STAND(LivingEntity.class),
    ARROW(Projectile.class),
    TNT(TNTPrimed.class),
    TNT_MINECART(Explosive.class),
    END_CRYSTAL(EnderCrystal.class),
    FIREBALL(Fireball.class),
    SMALL_FIREBALL(Fireball.class),
    DRAGON_FIREBALL(Fireball.class),
    WIND_CHARGE(Fireball.class),
    BREEZE_WIND_CHARGE(Fireball.class),
    WITHER_SKULL(WitherSkull.class),
    PLAYER(Player.class),
    CREEPER(Creeper.class),
    ZOMBIE(Monster.class),
    SKELETON(Monster.class),
    SPIDER(Monster.class),
    ENDERMAN(Monster.class),
    WITCH(Monster.class),
    BLAZE(Monster.class),
    WITHER(Monster.class),
    SLIME(Mob.class),
    PHANTOM(Mob.class),
    ENDER_DRAGON(Mob.class),
    COW(Mob.class),
    PIG(Mob.class),
    SHEEP(Mob.class),
    CHICKEN(Mob.class),
    HORSE(Mob.class),
    WOLF(Mob.class),
    CAT(Mob.class),
    VILLAGER(Mob.class),
    IRON_GOLEM(Mob.class),
    BAT(Mob.class),
    SQUID(Mob.class),
    COD(Mob.class),
    SALMON(Mob.class);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }
}
