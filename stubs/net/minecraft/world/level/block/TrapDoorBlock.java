// Stand-in for the game's TrapDoorBlock (Minecraft is not served here).
package net.minecraft.world.level.block;

public class TrapDoorBlock extends Block {
    public TrapDoorBlock() { super(true); }
}
