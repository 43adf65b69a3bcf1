/*
 * Called once per tick by the caller, which passes back the previous return value. It presses jump
 * while the companion is idle and in deep water or lava. It releases jump only if it pressed it
 * itself and PlayerEngine is not forcing jump down.
 */
package zalrevex.companion;

import com.player2.playerengine.PlayerEngineController;
import com.player2.playerengine.automaton.api.utils.input.Input;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;

/** 伙伴空闲时在深水或岩浆里自己往上浮：通过 LivingEntity 的跳跃标志实现。 */
final class IdleFloat {

  private IdleFloat() {}

  /**
   * 没有任务在跑、也没在寻路，且身处深水或岩浆时就按住跳跃往上浮；返回这一 tick 是否在浮。
   * floating 为上一 tick 的返回值，用来只松开自己按下的跳跃。
   */
  static boolean tick(LivingEntity e,
                      PlayerEngineController c, boolean floating) {
    // A null controller counts as idle, so a companion without an engine still floats.
    boolean idle = c == null || (!c.getTaskRunner().isActive() && !c.getBaritone().getPathingBehavior().isPathing());
    // Water counts only when the fluid height exceeds the entity's jump threshold, so shallow
    // water does not count; any lava contact counts.
    boolean deep = (e.isInWater() && e.getFluidHeight(FluidTags.WATER) > e.getFluidJumpThreshold()) || e.isInLava();
    boolean want = idle && deep && e.isAlive();
    if (want) {
      e.setJumping(true);
    } else if (floating && (c == null || !c.getBaritone().getInputOverrideHandler().isInputForcedDown(Input.JUMP))) {
      e.setJumping(false); // 只放自己施加过的：引擎在操作跳跃时别去动它的标志
    }
    return want;
  }
}
