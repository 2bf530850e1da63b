// Stand-in for the Paper server API: org.bukkit.event.entity.EntityTargetLivingEntityEvent, an entity targeting a living entity (dispatched through EntityTargetEvent's handler list).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityTargetLivingEntityEvent extends EntityTargetEvent {
    public EntityTargetLivingEntityEvent(Entity entity) {
        super(entity);
    }
}
