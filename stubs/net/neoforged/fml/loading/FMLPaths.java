// Stand-in for NeoForge's FMLPaths (NeoForge is not served here); the host sets the game directory.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    private volatile Path path = Path.of(".");

    public Path get() { return path; }

    public static void setGameDir(Path dir) { GAMEDIR.path = dir.toAbsolutePath().normalize(); }
}
