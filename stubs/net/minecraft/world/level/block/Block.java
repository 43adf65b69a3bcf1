// Stand-in for the game's Block (Minecraft is not served here): solid or not, and the item it drops
// (the item of the same id).
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final boolean solid;
    private final BlockState state = new BlockState(this);

    public Block(boolean solid) { this.solid = solid; }

    public BlockState defaultBlockState() { return state; }
    public boolean isSolid() { return solid; }

    public Item asItem() {
        Item item = BuiltInRegistries.ITEM.get(BuiltInRegistries.BLOCK.getKey(this));
        return item == null ? Items.AIR : item;
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
