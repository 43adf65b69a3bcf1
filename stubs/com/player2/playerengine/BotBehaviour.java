// Stand-in for PlayerEngine's BotBehaviour (PlayerEngine is not served here): adds avoiders to the
// engine's path settings.
package com.player2.playerengine;

import com.player2.playerengine.automaton.AdditionalBaritoneSettings;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

public final class BotBehaviour {
    private final AdditionalBaritoneSettings extra;

    BotBehaviour(AdditionalBaritoneSettings extra) { this.extra = extra; }

    public void avoidBlockBreaking(Predicate<BlockPos> avoid) {
        synchronized (extra.getBreakMutex()) { extra.getBreakAvoiders().add(avoid); }
    }

    public void avoidBlockPlacing(Predicate<BlockPos> avoid) {
        synchronized (extra.getPlaceMutex()) { extra.getPlaceAvoiders().add(avoid); }
    }
}
