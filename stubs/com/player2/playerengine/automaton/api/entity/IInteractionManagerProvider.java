// Stand-in for PlayerEngine's IInteractionManagerProvider (PlayerEngine is not served here).
package com.player2.playerengine.automaton.api.entity;

public interface IInteractionManagerProvider {
    LivingEntityInteractionManager getInteractionManager();
}
