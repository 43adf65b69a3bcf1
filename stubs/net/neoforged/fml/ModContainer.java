// Stand-in for NeoForge's ModContainer (NeoForge is not served here): one loaded mod's metadata.
package net.neoforged.fml;

import net.neoforged.neoforgespi.language.IModInfo;

public class ModContainer {
    private final IModInfo info;

    public ModContainer(String modId, String version) {
        info = new IModInfo() {
            @Override public String getModId() { return modId; }
            @Override public Object getVersion() { return version; }
        };
    }

    public String getModId() { return info.getModId(); }
    public IModInfo getModInfo() { return info; }
}
