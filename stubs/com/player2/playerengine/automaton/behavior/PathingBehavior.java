// Stand-in for PlayerEngine's PathingBehavior (PlayerEngine is not served here): plans a straight
// line of one-block steps toward the goal (stepping up one block, dropping any height) and walks it
// one tick at a time. A step into a wall breaks the blocks in the way through the entity's
// interaction manager, unless breaking is off or an avoider protects them; then the entity waits.
package com.player2.playerengine.automaton.behavior;

import com.player2.playerengine.automaton.Baritone;
import com.player2.playerengine.automaton.api.entity.IInteractionManagerProvider;
import com.player2.playerengine.automaton.api.pathing.movement.IMovement;
import com.player2.playerengine.automaton.pathing.movement.Movement;
import com.player2.playerengine.automaton.pathing.path.PathExecutor;
import com.player2.playerengine.automaton.utils.BlockStateInterface;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class PathingBehavior {
    private static final int MAX_STEPS = 64;

    private final Baritone baritone;
    private Vec3 goal;
    private boolean anyY;
    private PathExecutor current;

    public PathingBehavior(Baritone baritone) { this.baritone = baritone; }

    /** Sets where to walk; y is ignored when anyY. A goal moved by a block or more is planned again. */
    public void setGoal(Vec3 goal, boolean anyY) {
        if (this.goal == null || this.goal.distanceToSqr(goal) >= 1) current = null;
        this.goal = goal;
        this.anyY = anyY;
    }

    public void clearGoal() {
        goal = null;
        current = null;
    }

    /** True when standing at the goal's block column (and height, unless anyY). */
    public boolean atGoal() {
        LivingEntity e = baritone.getEntityContext();
        if (goal == null) return false;
        double dx = e.getX() - goal.x, dz = e.getZ() - goal.z;
        return dx * dx + dz * dz < 1 && (anyY || Math.abs(e.getY() - goal.y) < 1.5);
    }

    public boolean isPathing() { return current != null; }
    public PathExecutor getCurrent() { return current; }
    public PathExecutor getNext() { return null; }
    public void forceCancel() { current = null; }

    public void tick() {
        if (goal == null || atGoal()) { current = null; return; }
        LivingEntity e = baritone.getEntityContext();
        if (current == null || current.finished()) current = plan(e);
        IMovement step = current.getPath().movements().get(current.getPosition());
        BlockPos dest = step.getDest();
        List<BlockPos> walls = ((Movement) step).toBreak(new BlockStateInterface(e));
        if (!walls.isEmpty()) {
            if (!baritone.settings().allowBreak.get()) return;
            for (BlockPos p : walls) if (baritone.extraSettings().avoidsBreaking(p)) return;
            for (BlockPos p : walls) {
                if (!((IInteractionManagerProvider) e).getInteractionManager().tryBreakBlock(p)) return;
            }
        }
        double tx = dest.getX() + 0.5, tz = dest.getZ() + 0.5;
        double dx = tx - e.getX(), dz = tz - e.getZ(), d = Math.sqrt(dx * dx + dz * dz);
        double speed = e.getSpeed();
        if (d <= speed) {
            e.setPos(tx, dest.getY(), tz);
            current.next();
        } else {
            e.setPos(e.getX() + dx / d * speed, e.getY(), e.getZ() + dz / d * speed);
        }
        if (d > 0) e.setYRot((float) (Math.toDegrees(Math.atan2(dz, dx))) - 90f);
    }

    private PathExecutor plan(LivingEntity e) {
        Level level = e.level();
        List<IMovement> steps = new ArrayList<>();
        int x = Mth.floor(e.getX()), y = Mth.floor(e.getY()), z = Mth.floor(e.getZ());
        int gx = Mth.floor(goal.x), gz = Mth.floor(goal.z);
        for (int i = 0; i < MAX_STEPS && (x != gx || z != gz); i++) {
            x += Integer.signum(gx - x);
            z += Integer.signum(gz - z);
            int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (ground <= y + 1) y = ground;
            steps.add(new Movement(new BlockPos(x, y, z)));
        }
        if (steps.isEmpty()) steps.add(new Movement(new BlockPos(x, y, z)));
        return new PathExecutor(steps);
    }
}
