// Stand-in for the game's HolderLookup (Minecraft is not served here): only the Provider that the
// save and load calls pass along.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
        Provider EMPTY = new Provider() {};
    }
}
