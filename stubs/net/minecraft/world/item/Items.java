// Stand-in for the game's item list (Minecraft is not served here): a few items, enough for the
// companion's jobs, with the tags they are in.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = register("air", new Item(64));
    public static final Item STONE = register("stone", new Item(64));
    public static final Item DIRT = register("dirt", new Item(64));
    public static final Item OAK_LOG = register("oak_log", new Item(64, "minecraft:logs"));
    public static final Item BIRCH_LOG = register("birch_log", new Item(64, "minecraft:logs"));
    public static final Item OAK_PLANKS = register("oak_planks", new Item(64, "minecraft:planks"));
    public static final Item BREAD = register("bread", new Item(64));
    public static final Item IRON_SWORD = register("iron_sword", new Item(1));
    public static final Item BUCKET = register("bucket", new BucketItem(16));
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(1));

    private Items() {}

    public static void bootstrap() {}

    private static <T extends Item> T register(String name, T item) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(name), item);
    }
}
