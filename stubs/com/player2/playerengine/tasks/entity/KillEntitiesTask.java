// Stand-in for PlayerEngine's KillEntitiesTask (PlayerEngine is not served here): walks to the
// nearest living entity the predicate accepts (within 32 blocks) and hits it through the entity's
// own doHurtTarget every 10 ticks while in reach. It never finishes by itself.
package com.player2.playerengine.tasks.entity;

import com.player2.playerengine.tasks.base.Task;

import java.util.Comparator;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class KillEntitiesTask extends Task {
    private final Predicate<Entity> target;
    private int cooldown;

    public KillEntitiesTask(Predicate<Entity> target) { this.target = target; }

    @Override protected void onStart() {}

    @Override
    protected Task onTick() {
        LivingEntity self = controller.getEntity();
        LivingEntity victim = controller.getWorld()
                .getEntitiesOfClass(LivingEntity.class, self.getBoundingBox().inflate(32), e -> e != self && target.test(e))
                .stream().min(Comparator.comparingDouble(self::distanceToSqr)).orElse(null);
        if (victim == null) {
            setDebugState("no target");
            return null;
        }
        setDebugState("hitting " + victim);
        if (self.distanceToSqr(victim) > 3 * 3) {
            controller.walkTo(victim.position(), true);
        } else {
            controller.stopWalking();
            if (--cooldown <= 0) {
                cooldown = 10;
                self.doHurtTarget(victim);
            }
        }
        return null;
    }

    @Override protected void onStop(Task interruptTask) { controller.stopWalking(); }
    @Override public boolean isFinished() { return false; }
    @Override protected boolean isEqual(Task other) { return other == this; }
    @Override protected String toDebugString() { return "Kill entities"; }
}
