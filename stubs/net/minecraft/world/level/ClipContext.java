// Stand-in for the game's ClipContext (Minecraft is not served here): only the fluid modes.
package net.minecraft.world.level;

public final class ClipContext {
    private ClipContext() {}

    public enum Fluid { NONE, SOURCE_ONLY, ANY }
}
