// Stand-in for PlayerEngine's LivingEntityHungerManager (PlayerEngine is not served here): the
// stand-in world has no hunger, so it holds nothing.
package com.player2.playerengine.automaton.api.entity;

public class LivingEntityHungerManager {
}
