/*
 * Stores every known companion in the overworld's saved data under the mod id. get() loads the
 * data or creates an empty registry. load rebuilds entries from the "Companions" list and skips
 * records that RegistryEntry.fromTag rejects. save writes the entries back in map order along with
 * a version number.
 */
package zalrevex.companion;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * 已有伙伴的登记簿：按 UUID 记录，存在主世界的存档数据里。
 */
public final class CompanionRegistry extends SavedData {

    static final String NAME = CompanionMod.MODID;

    /**
     * Insertion order is kept so saves stay stable; on load, a repeated UUID replaces the earlier
     * entry.
     */
    final Map<UUID, RegistryEntry> entries = new LinkedHashMap<>();

    static CompanionRegistry get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(CompanionRegistry::new, CompanionRegistry::load, null), NAME);
    }

    private static CompanionRegistry load(CompoundTag tag, HolderLookup.Provider registries) {
        CompanionRegistry r = new CompanionRegistry();
        ListTag list = tag.getList("Companions", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            RegistryEntry e = RegistryEntry.fromTag(list.getCompound(i));
            if (e != null) r.entries.put(e.uuid, e);
        }
        return r;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (RegistryEntry e : entries.values()) list.add(e.toTag());
        tag.put("Companions", list);
        // Written on every save; load does not read it back.
        tag.putInt("Version", 1);
        return tag;
    }

}
