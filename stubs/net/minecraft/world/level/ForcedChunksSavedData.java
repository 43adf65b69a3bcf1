// Stand-in for the game's forced-chunk record (Minecraft is not served here).
package net.minecraft.world.level;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class ForcedChunksSavedData extends SavedData {
    private final Set<Long> chunks = ConcurrentHashMap.newKeySet();

    public static SavedData.Factory<ForcedChunksSavedData> factory() {
        // Passes no data fixer type, unlike the game, which names one for forced chunks.
        return new SavedData.Factory<>(ForcedChunksSavedData::new, ForcedChunksSavedData::load, null);
    }

    private static ForcedChunksSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        ForcedChunksSavedData d = new ForcedChunksSavedData();
        for (long c : tag.getLongArray("Forced")) d.chunks.add(c);
        return d;
    }

    public Set<Long> getChunks() { return chunks; }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLongArray("Forced", chunks.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }
}
