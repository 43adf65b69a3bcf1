// Stand-in for PlayerEngine's IBaritone (PlayerEngine is not served here): the per-entity engine,
// looked up through KEY.
package com.player2.playerengine.automaton.api;

import com.player2.playerengine.automaton.Baritone;
import com.player2.playerengine.automaton.api.utils.input.Input;
import com.player2.playerengine.automaton.behavior.PathingBehavior;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

public interface IBaritone {
    Key KEY = new Key();

    PathingBehavior getPathingBehavior();
    LivingEntity getEntityContext();
    InputOverrideHandler getInputOverrideHandler();
    Settings settings();

    final class Key {
        private final Map<LivingEntity, IBaritone> engines = new WeakHashMap<>();

        public synchronized IBaritone get(LivingEntity entity) {
            return engines.computeIfAbsent(entity, Baritone::new);
        }
    }

    final class InputOverrideHandler {
        /** The stand-in's path walking forces no input. */
        public boolean isInputForcedDown(Input input) { return false; }
    }
}
