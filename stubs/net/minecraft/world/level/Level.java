// Stand-in for the game's Level (Minecraft is not served here): a flat world (stone below y 63,
// grass at 63, air above) with changed blocks kept on top, and the entities in it.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    protected final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<BlockPos, BlockState> changed = new ConcurrentHashMap<>();
    private final DamageSources damageSources = new DamageSources();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.isClientSide = clientSide;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name));
    }

    public boolean isClientSide() { return isClientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    public DamageSources damageSources() { return damageSources; }
    public HolderLookup.Provider registryAccess() { return HolderLookup.Provider.EMPTY; }

    public BlockState getBlockState(BlockPos pos) {
        BlockState s = changed.get(pos);
        if (s != null) return s;
        int y = pos.getY();
        return (y < 63 ? Blocks.STONE : y == 63 ? Blocks.GRASS_BLOCK : Blocks.AIR).defaultBlockState();
    }

    /**
     * Ignores flags and always returns true, where the game's returns false outside build height
     * or when nothing changes.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        changed.put(pos.immutable(), state);
        return true;
    }

    /** Turns the block to air; with drop, its item lands where it stood. */
    public boolean destroyBlock(BlockPos pos, boolean drop) {
        BlockState old = getBlockState(pos);
        if (old.isAir()) return false;
        setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        // One item of the block's own id, where the game drops what the block's loot table gives.
        ItemStack stack = new ItemStack(old.getBlock().asItem());
        if (drop && !stack.isEmpty()) {
            ItemEntity item = new ItemEntity(this, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, stack);
            item.setDefaultPickUpDelay();
            addFreshEntity(item);
        }
        return true;
    }

    /**
     * Both do nothing here; the game's server level sends these to nearby players.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {}

    /** The y above the highest solid block of the column. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored, unlike the game, where each type counts different blocks.
        for (int y = 319; y > 63; y--) {
            if (getBlockState(new BlockPos(x, y, z)).getBlock().isSolid()) return y + 1;
        }
        for (int y = 63; y >= -64; y--) {
            if (getBlockState(new BlockPos(x, y, z)).getBlock().isSolid()) return y + 1;
        }
        return -64;
    }

    public boolean addFreshEntity(Entity e) {
        if (e.isRemoved() || entities.contains(e)) return false;
        entities.add(e);
        return true;
    }

    public Entity getEntity(UUID id) {
        for (Entity e : entities) if (e.getUUID().equals(id) && !e.isRemoved()) return e;
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            if (!e.isRemoved() && type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) {
                out.add(type.cast(e));
            }
        }
        return out;
    }

}
