// Stand-in for PlayerEngine's IMovement (PlayerEngine is not served here): one step of a path.
package com.player2.playerengine.automaton.api.pathing.movement;

import net.minecraft.core.BlockPos;

public interface IMovement {
    BlockPos getDest();
}
