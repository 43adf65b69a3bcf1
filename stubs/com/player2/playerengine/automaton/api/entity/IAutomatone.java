// Stand-in for PlayerEngine's IAutomatone (PlayerEngine is not served here): marks an entity it drives.
package com.player2.playerengine.automaton.api.entity;

public interface IAutomatone {
}
