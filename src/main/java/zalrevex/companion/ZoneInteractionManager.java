/*
 * Wraps the engine's interaction manager for the companion so that actions touching a protected
 * zone are refused before reaching the base implementation. Each override looks up the zone
 * through the owner's ZoneGuard and reports refusals through CompanionManager.onZoneRefused;
 * otherwise it delegates to super unchanged. Break attempts also clear the shown break progress.
 * Clicks in a zone pass only for doors, trapdoors and fence gates, with an empty stack. Bucket use
 * is refused when its raycast hits a zone.
 */
package zalrevex.companion;

import com.player2.playerengine.automaton.api.entity.LivingEntityInteractionManager;

import zalrevex.companion.net.Zones;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * 禁挖区域防线的另一半 —— 避让回调（ZoneGuard.ensureAvoiders）管寻路，
 * 这里管「操作方块」：
 *
 * <ul>
 *   <li>对区内方块的 START_DESTROY_BLOCK 直接拦下，并清掉挖掘进度</li>
 *   <li>右键门/活板门/栅栏门放行（不带手里的物品），其余一律拒</li>
 *   <li>用桶（舀水/倒水）碰区一律拒</li>
 * </ul>
 *
 * 拒绝拆方块时主动把该方块状态重发一遍。
 */
final class ZoneInteractionManager extends LivingEntityInteractionManager {
    private final ServerCompanion owner;

    ZoneInteractionManager(ServerCompanion owner) {
        super(owner);
        this.owner = owner;
    }

    private Zones.Zone zoneAt(BlockPos pos) {
        return owner.guard().zoneAt(pos);
    }

    /** 拦下一次触犯，交给 CompanionManager 记下。 */
    private void refuse(BlockPos pos, Zones.Zone zone, String what) {
        // Takes an immutable copy, so a caller's mutable position cannot change the one that is
        // recorded.
        CompanionManager.onZoneRefused(owner, pos.immutable(), zone, what);
    }

    @Override
    public void processBlockBreakingAction(BlockPos pos,
            ServerboundPlayerActionPacket.Action action, Direction direction,
            int worldHeight, int sequence) {
        // Only the start action is checked; other actions fall through to super.
        if (action == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) {
            Zones.Zone zone = zoneAt(pos);
            if (zone != null) {
                refuse(pos, zone, "\u62c6");
                // Progress -1 clears the crack overlay for this entity's id, and returning skips
                // the base handler so no break begins.
                world.destroyBlockProgress(livingEntity.getId(), pos, -1);
                return;
            }
        }
        super.processBlockBreakingAction(pos, action, direction, worldHeight, sequence);
    }

    @Override
    public boolean tryBreakBlock(BlockPos pos) {
        Zones.Zone zone = zoneAt(pos);
        if (zone != null) {
            refuse(pos, zone, "\u62c6");
            // 重发方块状态并清掉挖掘进度
            BlockState state = world.getBlockState(pos);
            // Flag 3 notifies neighbours and sends the block to clients, so a client that
            // predicted the break sees the block restored.
            world.sendBlockUpdated(pos, state, state, 3);
            world.destroyBlockProgress(livingEntity.getId(), pos, -1);
            // Returning false tells the caller that no block was broken.
            return false;
        }
        return super.tryBreakBlock(pos);
    }

    @Override
    public InteractionResult interactBlock(LivingEntity player, Level world,
            ItemStack stack, InteractionHand hand, BlockHitResult hitResult) {
        BlockPos pos = hitResult.getBlockPos();
        Zones.Zone zone = zoneAt(pos);
        if (zone == null) {
            zone = zoneAt(pos.relative(hitResult.getDirection())); // 放方块会落在点击面的相邻格
        }
        if (zone != null) {
            // 门类放行，但不带手里的物品；别的一律拒
            BlockState state = world.getBlockState(pos);
            // The block type is read at the clicked position, not the adjacent one, so a door
            // inside the zone can still be opened.
            if (state.getBlock() instanceof DoorBlock
                    || state.getBlock() instanceof TrapDoorBlock
                    || state.getBlock() instanceof FenceGateBlock) {
                // Passing ItemStack.EMPTY keeps the held item from being placed or used as part of
                // the click.
                return super.interactBlock(player, world, ItemStack.EMPTY, hand, hitResult);
            }
            refuse(pos, zone, "\u52a8");
            // FAIL stops the base interaction. The refusal is recorded at the clicked position
            // even when only the adjacent cell is in a zone.
            return InteractionResult.FAIL;
        }
        return super.interactBlock(player, world, stack, hand, hitResult);
    }

    @Override
    public InteractionResult interactItem(LivingEntity player, Level world,
            ItemStack stack, InteractionHand hand) {
        // Only buckets are inspected; every other item passes straight to super.
        if (stack.getItem() instanceof BucketItem) {
            // Fluid.ANY lets the ray stop on fluid surfaces, which a bucket can pick up from.
            BlockHitResult hit = raycast(world, player, ClipContext.Fluid.ANY);
            if (hit.getType() == HitResult.Type.BLOCK) {
                BlockPos pos = hit.getBlockPos();
                Zones.Zone zone = zoneAt(pos);
                if (zone == null) {
                    // Checking the adjacent cell covers emptying a bucket, where the fluid goes
                    // beside the hit face.
                    zone = zoneAt(pos.relative(hit.getDirection()));
                }
                if (zone != null) {
                    refuse(pos, zone, "\u7528\u6876\u78b0");
                    return InteractionResult.FAIL;
                }
            }
        }
        return super.interactItem(player, world, stack, hand);
    }
}
