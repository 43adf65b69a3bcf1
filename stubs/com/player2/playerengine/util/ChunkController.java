// Stand-in for PlayerEngine's ChunkController (PlayerEngine is not served here): the engine's own
// chunk loading. The stand-in engine forces no chunks of its own, so there is nothing to release.
package com.player2.playerengine.util;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public final class ChunkController {
    public static final ChunkController instance = new ChunkController();

    public void unload(ServerLevel level, UUID owner, int x, int z) {}
}
