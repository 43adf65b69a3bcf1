/*
 * Declares a Forge mod with id zalrevex_voicebridge whose constructor does nothing when loaded.
 */
package zalrevex.voicebridge.fallback;

import net.minecraftforge.fml.common.Mod;

@Mod("zalrevex_voicebridge")
public final class ForgeEntry {
    public ForgeEntry() {
    }
}
