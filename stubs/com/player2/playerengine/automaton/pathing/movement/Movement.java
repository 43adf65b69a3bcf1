// Stand-in for PlayerEngine's Movement (PlayerEngine is not served here): a one-block step; blocks
// standing in the way at feet and head height must be broken. The stand-in never bridges or pillars,
// so it places nothing.
package com.player2.playerengine.automaton.pathing.movement;

import com.player2.playerengine.automaton.api.pathing.movement.IMovement;
import com.player2.playerengine.automaton.utils.BlockStateInterface;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public class Movement implements IMovement {
    private final BlockPos dest;

    public Movement(BlockPos dest) { this.dest = dest; }

    @Override public BlockPos getDest() { return dest; }

    public List<BlockPos> toBreak(BlockStateInterface bsi) {
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos p : List.of(dest, dest.above())) {
            if (bsi.get(p).getBlock().isSolid()) out.add(p);
        }
        return out;
    }

    public List<BlockPos> toPlace(BlockStateInterface bsi) { return List.of(); }
}
