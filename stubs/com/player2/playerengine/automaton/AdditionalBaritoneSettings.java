// Stand-in for PlayerEngine's AdditionalBaritoneSettings (PlayerEngine is not served here): the
// predicates that keep the path finder from breaking or placing blocks.
package com.player2.playerengine.automaton;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

public final class AdditionalBaritoneSettings {
    private final Object breakMutex = new Object();
    private final Object placeMutex = new Object();
    private final List<Predicate<BlockPos>> breakAvoiders = new ArrayList<>();
    private final List<Predicate<BlockPos>> placeAvoiders = new ArrayList<>();

    public Object getBreakMutex() { return breakMutex; }
    public Object getPlaceMutex() { return placeMutex; }
    public List<Predicate<BlockPos>> getBreakAvoiders() { return breakAvoiders; }
    public List<Predicate<BlockPos>> getPlaceAvoiders() { return placeAvoiders; }

    /** True when some avoider protects the block from breaking. */
    public boolean avoidsBreaking(BlockPos pos) {
        synchronized (breakMutex) {
            for (Predicate<BlockPos> p : breakAvoiders) if (p.test(pos)) return true;
        }
        return false;
    }
}
