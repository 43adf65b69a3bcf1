// Stand-in for PlayerEngine's ItemList (PlayerEngine is not served here): parses "<item> <count>"
// against the game's item registry (namespace minecraft when none is given) and item tags.
package com.player2.playerengine.commands.base;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ItemList {
    public final String name;
    public final int count;
    private final Item item;

    private ItemList(String name, int count, Item item) {
        this.name = name;
        this.count = count;
        this.item = item;
    }

    public static ItemList parseRemainder(String line) throws CommandException {
        String[] parts = line.trim().split("\\s+");
        if (parts.length != 2) throw new CommandException("Expected <item> <count>, got: " + line);
        int count;
        try {
            count = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            throw new CommandException("Not a count: " + parts[1]);
        }
        if (count < 1) throw new CommandException("Count must be positive: " + count);
        String id = parts[0].contains(":") ? parts[0] : "minecraft:" + parts[0];
        ResourceLocation rl = ResourceLocation.tryParse(id);
        Item item = rl == null ? null : BuiltInRegistries.ITEM.get(rl);
        ItemList list = new ItemList(parts[0], count, item);
        for (ResourceLocation known : BuiltInRegistries.ITEM.keySet()) {
            if (list.matches(new ItemStack(BuiltInRegistries.ITEM.get(known)))) return list;
        }
        throw new CommandException("Unknown item: " + parts[0]);
    }

    /** Whether the stack is this item, or for a catalogue name such as "log", in its tag. */
    public boolean matches(ItemStack stack) {
        if (item != null && item != Items.AIR) return stack.is(item);
        ResourceLocation tag = ResourceLocation.tryParse((name.contains(":") ? name : "minecraft:" + name) + "s");
        return tag != null && stack.is(TagKey.create(Registries.ITEM, tag));
    }
}
