// Stand-in for the game's InteractionResult (Minecraft is not served here).
package net.minecraft.world;

public enum InteractionResult { SUCCESS, CONSUME, PASS, FAIL }
