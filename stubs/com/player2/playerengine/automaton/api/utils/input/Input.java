// Stand-in for PlayerEngine's Input (PlayerEngine is not served here).
package com.player2.playerengine.automaton.api.utils.input;

public enum Input { MOVE_FORWARD, JUMP, SNEAK }
