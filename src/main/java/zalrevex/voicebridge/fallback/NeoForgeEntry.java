/*
 * Declares a NeoForge mod with id zalrevex_voicebridge whose constructor does nothing when loaded.
 */
package zalrevex.voicebridge.fallback;

import net.neoforged.fml.common.Mod;

@Mod("zalrevex_voicebridge")
public final class NeoForgeEntry {
    public NeoForgeEntry() {
    }
}
