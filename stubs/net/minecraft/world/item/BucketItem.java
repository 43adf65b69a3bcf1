// Stand-in for the game's BucketItem (Minecraft is not served here).
package net.minecraft.world.item;

public class BucketItem extends Item {
    public BucketItem(int maxStackSize) { super(maxStackSize); }
}
