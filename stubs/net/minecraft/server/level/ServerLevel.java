// Stand-in for the game's ServerLevel (Minecraft is not served here): ticks its entities, keeps
// forced chunks and saved data, and loads a chunk's saved entities when the chunk is forced or
// ticketed (all loaded chunks stay loaded until the server stops).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ForcedChunksSavedData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.WorldSave;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final Map<Long, List<CompoundTag>> savedEntities;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, WorldSave save) {
        super(dimension, false);
        this.server = server;
        String dim = dimension.location().toString();
        this.dataStorage = new DimensionDataStorage(save.data.computeIfAbsent(dim, k -> new ConcurrentHashMap<>()));
        this.savedEntities = save.entities.computeIfAbsent(dim, k -> new ConcurrentHashMap<>());
        for (long c : getForcedChunks()) loadChunk(c);
    }

    public MinecraftServer getServer() { return server; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    /**
     * The spawn is fixed in this stub; the game reads it from the level's saved data, where it can
     * be changed.
     */
    public BlockPos getSharedSpawnPos() { return new BlockPos(0, 64, 0); }
    public Iterable<Entity> getAllEntities() { return new ArrayList<>(entities); }

    private ForcedChunksSavedData forced() {
        return dataStorage.computeIfAbsent(ForcedChunksSavedData.factory(), "chunks");
    }

    public Set<Long> getForcedChunks() { return Set.copyOf(forced().getChunks()); }

    public boolean setChunkForced(int x, int z, boolean add) {
        long c = net.minecraft.world.level.ChunkPos.asLong(x, z);
        ForcedChunksSavedData d = forced();
        boolean changed = add ? d.getChunks().add(c) : d.getChunks().remove(c);
        if (changed) d.setDirty();
        if (add) loadChunk(c);
        return changed;
    }

    /** Brings the chunk's saved entities into the world. */
    void loadChunk(long chunk) {
        List<CompoundTag> tags = savedEntities.remove(chunk);
        if (tags == null) return;
        for (CompoundTag t : tags) EntityType.create(t, this).ifPresent(this::addFreshEntity);
    }

    public void tick() {
        for (Entity e : entities) {
            if (!e.isRemoved()) e.tick();
        }
        entities.removeIf(Entity::isRemoved);
    }

    /** Saves the data and the entities, then takes the entities out of the world. */
    public void saveAndUnload() {
        dataStorage.save();
        for (Entity e : entities) {
            CompoundTag tag = new CompoundTag();
            if (!e.isRemoved() && e.save(tag)) {
                savedEntities.computeIfAbsent(e.chunkPosition().toLong(), k -> new ArrayList<>()).add(tag);
            }
            e.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        }
        entities.clear();
        dataStorage.save();
    }
}
