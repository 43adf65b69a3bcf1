// Stand-in for PlayerEngine's IHungerManagerProvider (PlayerEngine is not served here).
package com.player2.playerengine.automaton.api.entity;

public interface IHungerManagerProvider {
    LivingEntityHungerManager getHungerManager();
}
