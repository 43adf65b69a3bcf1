// Stand-in for the game's DimensionDataStorage (Minecraft is not served here): SavedData by name,
// read from and written to the level's part of the WorldSave.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, CompoundTag> stored;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Map<String, CompoundTag> stored) { this.stored = stored; }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData d = cache.get(name);
        if (d == null && stored.containsKey(name)) {
            // Reads with an empty registry lookup, not the server's registries, and no data fixer
            // runs on the tag.
            d = factory.deserializer().apply(stored.get(name), HolderLookup.Provider.EMPTY);
            cache.put(name, d);
        }
        return (T) d;
    }

    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T d = get(factory, name);
        if (d == null) {
            d = factory.constructor().get();
            cache.put(name, d);
        }
        return d;
    }

    public synchronized void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (e.getValue().isDirty()) {
                stored.put(e.getKey(), e.getValue().save(new CompoundTag(), HolderLookup.Provider.EMPTY));
                e.getValue().setDirty(false);
            }
        }
    }
}
