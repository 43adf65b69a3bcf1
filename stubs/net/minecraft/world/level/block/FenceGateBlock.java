// Stand-in for the game's FenceGateBlock (Minecraft is not served here).
package net.minecraft.world.level.block;

public class FenceGateBlock extends Block {
    public FenceGateBlock() { super(true); }
}
