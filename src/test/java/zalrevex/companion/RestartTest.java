/*
 * Spawns a companion over the control port and restarts the host on the same directory and port.
 * It then checks that the saved companion comes back with its name, tag and owner. Its chunk must
 * stay force-loaded across the restart until a despawn request releases it. The first client is
 * closed before the restart, so the second one connects to the reopened port.
 */
package zalrevex.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import host.CompanionHost;

import java.nio.file.Path;

import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalrevex.companion.net.Protocol;

/** 存档里的伙伴：重启后从登记簿接管，它的区块一直钉着，despawn 后放开。 */
class RestartTest {
    @Test
    void savedCompanionIsAdoptedAfterRestart(@TempDir Path dir) throws Exception {
        int port = ControlClient.freePort();
        CompanionHost host = ControlClient.startHost(dir, port, "", ControlClient.printed());
        // Chunk (2, 2) covers block coordinates 32 to 47 on x and z, so the spawn at x=40, z=40
        // lands in it.
        long chunk = ChunkPos.asLong(2, 2);
        try (ControlClient client = new ControlClient(port, ControlClient.TOKEN, Protocol.VERSION)) {
            client.take(Protocol.WELCOME);
            assertTrue(client.request("spawn", "\"name\":\"Ann\",\"x\":40,\"z\":40,\"owner\":\"Alex\",\"tag\":\"t1\"").get("ok").getAsBoolean());
            // The forced chunk may show up after the spawn reply, so the test polls for up to 5
            // seconds instead of asserting at once.
            ControlClient.waitFor(() -> host.server().overworld().getForcedChunks().contains(chunk), 5000);
        }
        host.restart();
        try (ControlClient client = new ControlClient(port, ControlClient.TOKEN, Protocol.VERSION)) {
            client.take(Protocol.WELCOME);
            // 接管发生在端口重新打开之前，所以从 status 看
            JsonObject ann = client.request("status", "").getAsJsonArray("companions").get(0).getAsJsonObject();
            assertEquals("Ann", ann.get("name").getAsString());
            assertEquals("t1", ann.get("tag").getAsString());
            assertEquals("Alex", ann.get("owner").getAsString());
            // Checked without waiting, because adoption finished before this client could connect.
            assertTrue(host.server().overworld().getForcedChunks().contains(chunk));
            client.request("despawn", "");
            // Unpinning is polled again, and only after it does the status list come back empty.
            ControlClient.waitFor(() -> !host.server().overworld().getForcedChunks().contains(chunk), 5000);
            assertEquals(0, client.request("status", "").getAsJsonArray("companions").size());
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server and port
            // running.
            host.stop();
        }
    }
}
