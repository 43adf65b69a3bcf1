// Stand-in for NeoForge's mod metadata (NeoForge is not served here): id and version.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    /** The version from the mod's metadata; only its text is used. */
    Object getVersion();
}
