// Stand-in for PlayerEngine's LivingEntityInteractionManager (PlayerEngine is not served here): how
// the entity breaks and uses blocks. Breaking is instant in the stand-in world; using a block or an
// item does nothing there.
package com.player2.playerengine.automaton.api.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class LivingEntityInteractionManager {
    protected final LivingEntity livingEntity;
    protected final Level world;

    public LivingEntityInteractionManager(LivingEntity livingEntity) {
        this.livingEntity = livingEntity;
        this.world = livingEntity.level();
    }

    public void update() {}

    public void processBlockBreakingAction(BlockPos pos, ServerboundPlayerActionPacket.Action action,
            Direction direction, int worldHeight, int sequence) {
        if (action == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) tryBreakBlock(pos);
    }

    /** Breaks the block, dropping its item; false when there was nothing to break. */
    public boolean tryBreakBlock(BlockPos pos) {
        return world.destroyBlock(pos, true);
    }

    public InteractionResult interactBlock(LivingEntity player, Level world, ItemStack stack,
            InteractionHand hand, BlockHitResult hitResult) {
        return InteractionResult.PASS;
    }

    public InteractionResult interactItem(LivingEntity player, Level world, ItemStack stack, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** The first solid block within 5 blocks along the entity's facing at eye height. */
    protected BlockHitResult raycast(Level world, LivingEntity player, ClipContext.Fluid fluid) {
        double yaw = Math.toRadians(player.getYRot());
        double dx = -Math.sin(yaw), dz = Math.cos(yaw);
        for (double d = 0.5; d <= 5; d += 0.25) {
            BlockPos p = BlockPos.containing(player.getX() + dx * d, player.getY() + 1.62, player.getZ() + dz * d);
            if (world.getBlockState(p).getBlock().isSolid()) {
                Direction face = Math.abs(dx) > Math.abs(dz) ? (dx > 0 ? Direction.WEST : Direction.EAST)
                        : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
                return new BlockHitResult(p, face, false);
            }
        }
        return new BlockHitResult(player.blockPosition(), Direction.UP, true);
    }
}
