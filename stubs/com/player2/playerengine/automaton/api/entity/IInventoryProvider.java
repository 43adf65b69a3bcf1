// Stand-in for PlayerEngine's IInventoryProvider (PlayerEngine is not served here).
package com.player2.playerengine.automaton.api.entity;

public interface IInventoryProvider {
    LivingEntityInventory getLivingInventory();
}
