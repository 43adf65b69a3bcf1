/*
 * Keeps a companion's automated pathing from breaking or placing blocks inside protected zones,
 * using three layers that share one walk-only flag. The protects predicate is registered as the
 * engine's break and place avoider. tick scans the current and queued path segments for any break
 * or place that lands in a zone. onRefused reacts when the interaction layer blocks an action.
 * Either tick's scan or onRefused can switch on walk-only, which turns off allowBreak and
 * allowPlace and cancels the path. restore turns them back on, called from tick once the minimum
 * time has passed and the entity is far enough away, or from beforeTask.
 */
package zalrevex.companion;

import com.player2.playerengine.BotBehaviour;
import com.player2.playerengine.PlayerEngineController;
import com.player2.playerengine.automaton.AdditionalBaritoneSettings;
import com.player2.playerengine.automaton.Baritone;
import com.player2.playerengine.automaton.api.Settings;
import com.player2.playerengine.automaton.api.pathing.movement.IMovement;
import com.player2.playerengine.automaton.behavior.PathingBehavior;
import com.player2.playerengine.automaton.pathing.movement.Movement;
import com.player2.playerengine.automaton.pathing.path.PathExecutor;
import com.player2.playerengine.automaton.utils.BlockStateInterface;

import java.util.ArrayDeque;
import java.util.List;
import java.util.function.Predicate;

import zalrevex.companion.net.Zones;

import net.minecraft.core.BlockPos;

/**
 * 禁挖区域护卫:
 *
 * <ul>
 *   <li>避让回调：把 {@link #protects} 挂成 Baritone 的拆/放避让谓词，
 *       区内方块不拆不放。</li>
 *   <li>路径扫描：正常模式下每 tick 扫当前段和已排好的下一段路径，
 *       只要有一步要拆/放区内方块，就进走路模式（allowBreak =
 *       allowPlace = false）并取消当前路径。</li>
 *   <li>交互被拦下（{@link #onRefused}）时记一笔，不在走路模式就进走路模式。</li>
 *   <li>走路模式满 {@link #WALK_ONLY_MIN_MS} 且离区域够远后还原；
 *       换新任务时也还原。</li>
 * </ul>
 */
final class ZoneGuard {

    /** 走路模式至少持续这么久才考虑还原。 */
    static final long WALK_ONLY_MIN_MS = 3000;
    /** 走路模式满时长后，离禁挖区域超过 8 格（平方）就还原正常寻路。 */
    static final double WALK_ONLY_EXIT_DISTANCE_SQ = 64;
    /** 被拦记录只保留最近这么久。 */
    static final long REFUSAL_WINDOW_MS = 30_000;
    static final int REFUSALS_FOR_STUCK = 5;

    /** 调试开关：只靠交互拦截，关掉避让谓词和路径扫描。 */
    static final boolean ONLY_ACTION_GUARD =
            Boolean.getBoolean("zalrevex.companion.debug.onlyActionGuard");

    private final ServerCompanion entity;

    /** 避让回调用同一个实例，便于按 contains 判断是否已装。 */
    final Predicate<BlockPos> protects = this::protects;

    /** 避让谓词：区内方块不拆不放。调试开关打开时一律放行。 */
    boolean protects(BlockPos pos) {
        // Returns true only when the position lies in a zone of the companion's current dimension.
        // With the debug switch set, the avoiders never block anything, and the interaction layer
        // is left as the only guard.
        return !ONLY_ACTION_GUARD && zoneAt(pos) != null;
    }

    /** 查方块所在的禁挖区域，没有则为 null。 */
    Zones.Zone zoneAt(BlockPos pos) {
        Zones zones = CompanionManager.zones();
        // When no zones exist, this returns null without calling find. Otherwise the lookup is
        // scoped to the entity's own dimension, so a position is only tested against zones there.
        return zones.isEmpty() ? null
                : zones.find(dim(), pos.getX(), pos.getY(), pos.getZ());
    }

    String dim() {
        // The level's dimension key as a string, used to scope every zone lookup and distance
        // check.
        return entity.level().dimension().location().toString();
    }

    // ===== 状态（走路模式 / 被拦记录） =====
    private boolean walkOnly;
    /**
     * Set from System.currentTimeMillis in enterWalkOnly and compared against tick's now, so
     * callers of tick must pass wall-clock milliseconds.
     */
    private long walkOnlySince;
    /** 最近一次触发的禁挖区域。 */
    private Zones.Zone lastZone;
    /**
     * Refusal times in milliseconds, oldest first. onRefused prunes entries older than
     * REFUSAL_WINDOW_MS from the head, and beforeTask clears them all.
     */
    private final ArrayDeque<Long> refusals = new ArrayDeque<>();
    /**
     * Starts at zero, so the first refusal is logged at once.
     */
    private long lastRefusalLog;

    ZoneGuard(ServerCompanion entity) {
        this.entity = entity;
    }

    boolean walkOnly() {
        return walkOnly;
    }

    Zones.Zone lastZone() {
        return lastZone;
    }

    /** 装上拆/放避让回调，已装过的不重复装。 */
    void ensureAvoiders(PlayerEngineController c) {
        AdditionalBaritoneSettings extra = c.getExtraBaritoneSettings();
        boolean hasBreak;
        synchronized (extra.getBreakMutex()) {
            // Each list is checked under its own mutex. The behaviour calls below add the
            // predicate only to a list that lacks it, so repeated calls leave at most one copy per
            // list.
            hasBreak = extra.getBreakAvoiders().contains(protects);
        }
        boolean hasPlace;
        synchronized (extra.getPlaceMutex()) {
            hasPlace = extra.getPlaceAvoiders().contains(protects);
        }
        BotBehaviour b = c.getBehaviour();
        if (!hasBreak) {
            b.avoidBlockBreaking(protects);
        }
        if (!hasPlace) {
            b.avoidBlockPlacing(protects);
        }
    }

    /** 派任务之前：保证回调在、走路模式解除、被拦记录清空。 */
    void beforeTask(PlayerEngineController c) {
        // Avoiders are ensured first. Walk-only is then lifted so the new task may break and place
        // again, and the refusal window is emptied so earlier refusals do not count against the
        // new task.
        ensureAvoiders(c);
        if (walkOnly) {
            restore(c, "\u6362\u4e86\u65b0\u4efb\u52a1");
        }
        refusals.clear();
    }

    /** 每 tick：走路模式里离区域够远就还原；正常模式里扫路径，
     *  要拆/放区内方块就进走路模式。 */
    void tick(PlayerEngineController c, long now) {
        Zones zones = CompanionManager.zones();
        String dim = dim();

        // While walking only, path scanning is skipped entirely. Exit needs both conditions: 4 s
        // in and 9 blocks away (81 > 64) restores, but 2 s in, or 7 blocks away (49), does not.
        if (walkOnly) {
            // 至少等满 WALK_ONLY_MIN_MS，再看离区域是否够远。
            if (now - walkOnlySince >= WALK_ONLY_MIN_MS
                    && zones.distanceSq(dim,
                            entity.getX(), entity.getY(), entity.getZ())
                            > WALK_ONLY_EXIT_DISTANCE_SQ) {
                restore(c, "\u79bb\u7981\u6316\u533a\u57df\u5df2\u7ecf\u591f\u8fdc");
            }
            return;
        }

        // There is nothing to scan when the debug switch leaves guarding to the interaction layer,
        // or when no zones exist.
        if (ONLY_ACTION_GUARD || zones.isEmpty()) {
            return;
        }
        // 离所有区域 256 格以外就不扫路径。
        if (zones.distanceSq(dim,
                entity.getX(), entity.getY(), entity.getZ()) > 256L * 256L) {
            // The bound 65536 is compared against the squared distance, so no square root is
            // needed.
            return;
        }
        PathingBehavior pb = ((Baritone) c.getBaritone()).getPathingBehavior();
        // Gives the movements the block view they need to report what they would break or place.
        BlockStateInterface bsi =
                new BlockStateInterface(c.getBaritone().getEntityContext());
        Hit hit = scan(pb.getCurrent(), bsi, zones, dim);
        if (hit == null) {
            // 当前段没碰到区域，再看已排好的下一段。
            hit = scan(pb.getNext(), bsi, zones, dim);
        }
        if (hit != null) {
            // Only the first hit is reported. Entering walk-only cancels the path, so the next
            // plan is made with breaking and placing disabled.
            enterWalkOnly(c, hit.zone, "\u89c4\u5212\u7684\u8def\u8981" + hit.what + "\u7981\u6316\u533a\u57df\u300c"
                    + hit.zone.name + "\u300d\u91cc\u7684\u65b9\u5757 " + hit.pos.toShortString());
        }
    }

    // ===== 路径扫描 =====

    private static final class Hit {
        final Zones.Zone zone;
        final BlockPos pos;
        final String what; // 拆 / 放

        Hit(Zones.Zone zone, BlockPos pos, String what) {
            this.zone = zone;
            this.pos = pos;
            this.what = what;
        }
    }

    /** 扫一段路径剩余部分的「拆/放」：碰到禁挖区域的第一处即返回。 */
    private static Hit scan(PathExecutor exec, BlockStateInterface bsi,
            Zones zones, String dim) {
        if (exec == null) {
            return null;
        }
        List<IMovement> moves = exec.getPath().movements();
        // Starts at the executor's current step, clamped to zero, so steps already walked are
        // ignored. Only Movement instances expose toBreak and toPlace; other IMovement kinds are
        // skipped.
        for (int i = Math.max(0, exec.getPosition()); i < moves.size(); i++) {
            if (moves.get(i) instanceof Movement m) {
                // Break positions are checked before place positions, so a step that would do both
                // reports the break.
                for (BlockPos p : m.toBreak(bsi)) {
                    Zones.Zone z = zones.find(dim, p.getX(), p.getY(), p.getZ());
                    if (z != null) {
                        return new Hit(z, p, "\u62c6");
                    }
                }
                for (BlockPos p : m.toPlace(bsi)) {
                    Zones.Zone z = zones.find(dim, p.getX(), p.getY(), p.getZ());
                    if (z != null) {
                        return new Hit(z, p, "\u653e");
                    }
                }
            }
        }
        return null;
    }

    /**
     * 交互被拦下时调用：记一笔（只保留 REFUSAL_WINDOW_MS 内的），限频打日志；
     * 有控制器且不在走路模式时进走路模式。返回窗口内被拦的次数。
     */
    int onRefused(PlayerEngineController c, BlockPos pos,
            Zones.Zone zone, String what, long now) {
        // The refusal is appended first and stale entries are then dropped from the head, so the
        // returned size includes this refusal. With a 30000 ms window, entries at 0 and 20000 and
        // now at 35000, the 0 entry is removed and the size is 2.
        refusals.addLast(now);
        while (!refusals.isEmpty() && now - refusals.peekFirst() > REFUSAL_WINDOW_MS) {
            refusals.removeFirst();
        }
        lastZone = zone;
        // At most one log line per 10 seconds; refusals in between are still counted.
        if (now - lastRefusalLog > 10_000) { // 去抖别刷屏
            lastRefusalLog = now;
            CompanionManager.LOG.info("\u4f19\u4f34\u300c{}\u300d\u60f3{}\u7981\u6316\u533a\u57df\u300c{}\u300d\u91cc\u7684\u65b9\u5757 {}\uff0c\u5df2\u62e6\u4e0b",
                    entity.getName().getString(), what, zone.name, pos.toShortString());
        }
        // With a null controller the refusal is still recorded and logged, but settings cannot be
        // switched. Once already walking only, further refusals are only counted.
        if (c != null && !walkOnly && !ONLY_ACTION_GUARD) {
            enterWalkOnly(c, zone, "\u60f3" + what + "\u7981\u6316\u533a\u57df\u300c" + zone.name
                    + "\u300d\u91cc\u7684\u65b9\u5757 " + pos.toShortString() + "\uff0c\u88ab\u62e6\u4e0b");
        }
        return refusals.size();
    }

    // ===== 走路模式 =====

    private void enterWalkOnly(PlayerEngineController c, Zones.Zone zone, String why) {
        Settings s = c.getBaritoneSettings();
        s.allowBreak.set(false);
        s.allowPlace.set(false);
        walkOnly = true;
        walkOnlySince = System.currentTimeMillis();
        lastZone = zone;
        // A failing cancel is logged and swallowed, so the settings change and the walk-only flag
        // set above still stand.
        try {
            ((Baritone) c.getBaritone()).getPathingBehavior().forceCancel();
        } catch (RuntimeException e) {
            CompanionManager.LOG.warn("\u53d6\u6d88\u4f19\u4f34\u7684\u8def\u5f84\u65f6\u51fa\u9519\uff1a{}", e.toString());
        }
        CompanionManager.LOG.info("\u4f19\u4f34\u300c{}\u300d{}\uff0c\u6539\u8d70\u4e0d\u62c6\u4e0d\u653e\u7684\u8def",
                entity.getName().getString(), why);
    }

    /** 退出走路模式，还原拆/放设置；不在走路模式时什么都不做。 */
    void restore(PlayerEngineController c, String why) {
        if (!walkOnly) {
            return;
        }
        Settings s = c.getBaritoneSettings();
        // Both flags are set to true unconditionally, not to whatever they held before walk-only
        // began.
        s.allowBreak.set(true);
        s.allowPlace.set(true);
        walkOnly = false;
        CompanionManager.LOG.info("\u4f19\u4f34\u300c{}\u300d{}\uff0c\u6062\u590d\u6b63\u5e38\u5bfb\u8def",
                entity.getName().getString(), why);
    }
}
