// Stand-in for the game's Fluid (Minecraft is not served here): the stand-in world has no fluids.
package net.minecraft.world.level.material;

public class Fluid {
}
