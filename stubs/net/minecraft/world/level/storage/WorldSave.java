// Part of the game stand-in (Minecraft is not served here), with no counterpart in the game: the
// save that a world keeps between server runs of one host process (saved data, the entities of
// each chunk, the known player profiles).
package net.minecraft.world.level.storage;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;

public final class WorldSave {
    /** Per dimension: saved data by name. */
    public final Map<String, Map<String, CompoundTag>> data = new ConcurrentHashMap<>();
    /** Per dimension: saved entities by chunk. */
    public final Map<String, Map<Long, List<CompoundTag>>> entities = new ConcurrentHashMap<>();
    /** Players that have joined, by name in lower case. */
    public final Map<String, GameProfile> profiles = new ConcurrentHashMap<>();
}
