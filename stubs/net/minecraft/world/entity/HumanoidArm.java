// Stand-in for the game's HumanoidArm (Minecraft is not served here).
package net.minecraft.world.entity;

public enum HumanoidArm { LEFT, RIGHT }
