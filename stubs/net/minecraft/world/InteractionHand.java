// Stand-in for the game's InteractionHand (Minecraft is not served here).
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
