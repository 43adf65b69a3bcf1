// Stand-in for PlayerEngine's BlockStateInterface (PlayerEngine is not served here): reads blocks of
// the entity's level.
package com.player2.playerengine.automaton.utils;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockStateInterface {
    private final LivingEntity ctx;

    public BlockStateInterface(LivingEntity ctx) { this.ctx = ctx; }

    public BlockState get(BlockPos pos) { return ctx.level().getBlockState(pos); }
}
