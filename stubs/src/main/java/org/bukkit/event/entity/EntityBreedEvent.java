// Stand-in for the Paper server API: org.bukkit.event.entity.EntityBreedEvent, two animals breeding a child.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Takes only the child; Bukkit's constructor also takes parents, breeder, item and experience.
 */
public class EntityBreedEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;

    public EntityBreedEvent(LivingEntity child) {
        super(child);
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
