// Stand-in for the game's Item (Minecraft is not served here): a stack limit and the item tags it is in.
package net.minecraft.world.item;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;

public class Item {
    private final int maxStackSize;
    private final Set<String> tags;

    public Item(int maxStackSize, String... tags) {
        this.maxStackSize = maxStackSize;
        this.tags = Set.of(tags);
    }

    public int getDefaultMaxStackSize() { return maxStackSize; }

    boolean inTag(String tag) { return tags.contains(tag); }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }
}
