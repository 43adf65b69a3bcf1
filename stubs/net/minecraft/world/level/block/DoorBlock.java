// Stand-in for the game's DoorBlock (Minecraft is not served here).
package net.minecraft.world.level.block;

public class DoorBlock extends Block {
    public DoorBlock() { super(true); }
}
