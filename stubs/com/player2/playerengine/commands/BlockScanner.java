// Stand-in for PlayerEngine's BlockScanner (PlayerEngine is not served here): remembers the blocks
// a scan found; the stand-in world is small enough to need no scanning thread.
package com.player2.playerengine.commands;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;

public final class BlockScanner {
    private final Set<BlockPos> found = new HashSet<>();

    public void reset() { found.clear(); }
}
