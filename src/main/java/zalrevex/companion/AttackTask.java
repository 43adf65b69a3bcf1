/*
 * Wraps PlayerEngine's KillEntitiesTask to add a kill count, a deadline and a no-target timeout.
 * On each tick, onTick asks hasTarget whether any living entity in a cube around the anchor passes
 * isTarget. If one does, it refreshes lastSeen and hands control to the single KillEntitiesTask
 * built in the constructor. If none does, it returns no subtask and waits. isFinished decides when
 * to stop from killed, count, endAt and lastSeen. counts() is the test for whether a death should
 * add to killed.
 */
package zalrevex.companion;

import com.player2.playerengine.tasks.base.Task;
import com.player2.playerengine.tasks.entity.KillEntitiesTask;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 「打满 N 只」——PlayerEngine 的 {@link KillEntitiesTask} 没有数量限制，这里包一层：
 * 每 tick 看范围内有没有目标，有就交给 KillEntitiesTask 去打，没有就等；
 * 数够了 / 到了截止时间 / 长时间没目标就收工。
 */
final class AttackTask extends Task {

    /** 没设截止时间时，连续多久没见到目标就提前结束。 */
    static final long NO_TARGET_MS = 15_000;

    final EntityType<?> type;
    final String typeId;
    final Vec3 anchor;
    final double radius;
    final int count; // 0 = 没有数量上限，打到没有或超时为止
    final long endAt; // 0 = 不封顶；否则是墙钟截止时间
    private final Set<String> deny;
    /**
     * Bound once so that KillEntitiesTask and hasTarget share the same filter; isTarget reads
     * controller at call time, so the predicate follows whatever controller the task is running
     * under.
     */
    private final Predicate<Entity> target = this::isTarget;
    private final KillEntitiesTask kill;
    int killed;
    /**
     * Set at construction and set again in onStart, so time spent queued before starting does not
     * count toward the no-target timeout.
     */
    private long lastSeen = System.currentTimeMillis();

    AttackTask(EntityType<?> type, String typeId, Vec3 anchor, double radius, int count, long endAt, Set<String> deny) {
        this.type = type;
        this.typeId = typeId;
        this.anchor = anchor;
        this.radius = radius;
        this.count = count;
        this.endAt = endAt;
        this.deny = deny;
        this.kill = new KillEntitiesTask(target);
    }

    /** 硬墙：不管调用方怎么说。 */
    static String forbiddenType(EntityType<?> type, String typeId, Set<String> deny) {
        // Returns a human-readable refusal reason, or null when the type may be attacked; a caller
        // should treat any non-null result as a hard stop. The mod-id prefix test rejects every
        // entity type registered under this mod's own namespace.
        if (type == EntityType.PLAYER) return "不打玩家";
        if (typeId.startsWith(CompanionMod.MODID + ":")) return "不打伙伴";
        if (deny.contains(typeId)) return "配置的 attack_deny 里不许打 " + typeId;
        return null;
    }

    /** 不当作任务目标的实体：玩家、伙伴、改过名的、有主人的、拴着的。 */
    static boolean protectedEntity(Entity e) {
        if (e instanceof Player || e instanceof CompanionEntity) return true;
        if (e.hasCustomName()) return true;
        // A tamable animal counts as protected only once it actually has an owner UUID; an untamed
        // one of the same type is still a valid target.
        if (e instanceof OwnableEntity o && o.getOwnerUUID() != null) return true;
        return e instanceof Mob m && m.isLeashed();
    }

    boolean isTarget(Entity e) {
        if (!(e instanceof LivingEntity) || !e.isAlive()) return false;
        // Uses a squared-distance sphere check to avoid a square root. The cube in hasTarget is
        // only a prefilter: with radius 8, an entity at offset (7,0,7) is inside the cube but has
        // squared distance 98 > 64, so it is excluded here.
        if (e.position().distanceToSqr(anchor) > radius * radius) return false;
        // 敌对生物在打我们——哪怕它不是这个任务要打的种类，也得打回去。
        var self = controller == null ? null : controller.getEntity();
        // This branch runs before the type and protection checks, so a hostile mob that is
        // attacking the companion is accepted even when it is named, owned or on the deny list.
        if (self != null && e instanceof Enemy && attacking(self, e)
                && !(e instanceof Player) && !(e instanceof CompanionEntity)) {
            return true;
        }
        // 否则种类必须对得上，且不是受保护或被配置禁止的实体。
        if (e.getType() != type) return false;
        if (protectedEntity(e)) return false;
        // The deny set is matched against the registry key string, such as "minecraft:cow", so
        // entries must use that full namespaced form.
        return !deny.contains(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString());
    }

    /** 它现在是不是在打这个伙伴——看 Mob.getTarget，或者 200 tick 内伙伴是不是挨过它的打。 */
    static boolean attacking(LivingEntity self, Entity target) {
        if (target instanceof Mob m && m.getTarget() == self) return true;
        // The hurt-by check expires after 200 ticks: if the companion was hit at tickCount 1000,
        // this is true through tick 1199 and false from 1200.
        return self.getLastHurtByMob() == target && self.tickCount - self.getLastHurtByMobTimestamp() < 200;
    }

    /** 能不能打它：玩家和伙伴不打；受保护或被禁止的只在它是敌对生物且正在打我们时才打。 */
    static boolean mayHit(LivingEntity self, Entity target) {
        if (target instanceof Player || target instanceof CompanionEntity) return false;
        // Unprotected targets that are not denied by config may always be hit; anything else falls
        // through to the retaliation test.
        if (!protectedEntity(target) && !CompanionManager.attackDenied(target)) return true;
        return target instanceof Enemy && attacking(self, target);
    }

    /** 锚点周围范围内还有没有目标。 */
    boolean hasTarget() {
        if (controller == null) return false;
        // A cube with side 2*radius centred on the anchor; isTarget then trims it down to the
        // sphere.
        AABB box = new AABB(anchor.x - radius, anchor.y - radius, anchor.z - radius,
                anchor.x + radius, anchor.y + radius, anchor.z + radius);
        return !controller.getWorld().getEntitiesOfClass(LivingEntity.class, box, this::isTarget).isEmpty();
    }

    /** 这只死了的算不算数：种类对、不受保护、死在范围（多放 4 格）内的才算。 */
    boolean counts(LivingEntity victim) {
        // Gives deaths 4 extra blocks of slack, because a fight can drift outward: with radius 8,
        // a victim counts up to 12 blocks out (squared 144). Retaliation kills of other types
        // never count.
        return victim.getType() == type && !protectedEntity(victim)
                && victim.position().distanceToSqr(anchor) <= (radius + 4) * (radius + 4);
    }

    @Override
    protected void onStart() {
        lastSeen = System.currentTimeMillis();
    }

    @Override
    protected Task onTick() {
        // Returning null means no subtask this tick.
        if (isFinished()) return null;
        if (hasTarget()) {
            lastSeen = System.currentTimeMillis();
            setDebugState("在打 " + typeId);
            // Returns the same KillEntitiesTask instance every tick, so its internal progress
            // carries over between ticks.
            return kill;
        }
        setDebugState("等 " + typeId + " 进入范围");
        return null; // 等它们走近；真超时 isFinished 收工
    }

    @Override
    protected void onStop(Task interruptTask) {
        // 什么都不用清
    }

    @Override
    public boolean isFinished() {
        long now = System.currentTimeMillis();
        // The kill count is checked first, so reaching it ends the task even when a deadline is
        // set. With endAt set, the no-target timeout is never consulted, and the task keeps
        // waiting through empty periods until the deadline.
        if (count > 0 && killed >= count) return true;
        if (endAt > 0) return now >= endAt; // 给了截止时间：只在那时候结束
        return now - lastSeen > NO_TARGET_MS;
    }

    @Override
    protected boolean isEqual(Task other) {
        // Identity equality, so a newly issued attack task is never treated as the same as a
        // running one, even with identical parameters.
        return other == this;
    }

    @Override
    protected String toDebugString() {
        // Produces, for example, "ZalreVex attack minecraft:zombie (3/10)", or "(3)" when count is
        // 0.
        return "ZalreVex attack " + typeId + " (" + killed + (count > 0 ? "/" + count : "") + ")";
    }
}
