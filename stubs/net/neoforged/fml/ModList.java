// Stand-in for NeoForge's ModList (NeoForge is not served here): the mods the host loaded.
package net.neoforged.fml;

import java.util.List;
import java.util.Optional;

public final class ModList {
    private static volatile ModList instance = new ModList(List.of());
    private final List<ModContainer> mods;

    private ModList(List<ModContainer> mods) { this.mods = List.copyOf(mods); }

    public static ModList get() { return instance; }

    /** The host's part: which mods are loaded. */
    public static void set(List<ModContainer> mods) { instance = new ModList(mods); }

    public boolean isLoaded(String modId) { return getModContainerById(modId).isPresent(); }

    public Optional<ModContainer> getModContainerById(String modId) {
        return mods.stream().filter(m -> m.getModId().equals(modId)).findFirst();
    }
}
