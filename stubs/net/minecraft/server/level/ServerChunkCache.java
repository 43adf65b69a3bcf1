// Stand-in for the game's chunk source (Minecraft is not served here): a region ticket loads the
// chunks around it (and so their saved entities); no chunk tasks are ever pending.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    private final ServerLevel level;

    ServerChunkCache(ServerLevel level) { this.level = level; }

    public boolean pollTask() { return false; }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) level.loadChunk(ChunkPos.asLong(pos.x + dx, pos.z + dz));
    }
}
