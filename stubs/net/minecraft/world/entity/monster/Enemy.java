// Stand-in for the game's Enemy marker (Minecraft is not served here).
package net.minecraft.world.entity.monster;

public interface Enemy {
}
