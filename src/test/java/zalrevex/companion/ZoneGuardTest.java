/*
 * Starts a host whose config declares one no-dig zone and spawns a companion. On the server thread
 * it asks the companion's interaction manager to break a block inside the zone five times and a
 * block outside once. Only the outside break succeeds. The five refusals lead to a stuck event
 * with reason nodig, and the world shows stone kept inside and air outside.
 */
package zalrevex.companion;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zalrevex.companion.ControlClient.onServer;

import com.google.gson.JsonObject;

import host.CompanionHost;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalrevex.companion.net.Protocol;

/** 禁挖区域里的方块：伙伴拆不动，拦下 5 次后报 stuck（nodig）。 */
class ZoneGuardTest {
    @Test
    void blocksInsideNoDigZoneAreNotBroken(@TempDir Path dir) throws Exception {
        int port = ControlClient.freePort();
        // Zone corners are x y z then x y z: x 3..3, y 60..70, z -5..5, a one-block-thick wall, so
        // (3, 62, 0) is inside and (-3, 62, 0) is outside.
        CompanionHost host = ControlClient.startHost(dir, port,
                "nodig.wall=minecraft:overworld 3 60 -5 3 70 5\n", ControlClient.printed());
        try (ControlClient client = new ControlClient(port, ControlClient.TOKEN, Protocol.VERSION)) {
            client.take(Protocol.WELCOME);
            assertTrue(client.request("spawn", "\"name\":\"Ann\",\"x\":0,\"z\":0").get("ok").getAsBoolean());
            // Breaking starts only after awaitReady, since the server-side loop below expects a
            // companion entity to exist.
            client.awaitReady();
            BlockPos inside = new BlockPos(3, 62, 0);
            BlockPos outside = new BlockPos(-3, 62, 0);
            // PlayerEngine 拆方块走伙伴的交互管理器：区域里的拆不动，区域外的照拆
            boolean[] broken = onServer(host, () -> {
                ServerCompanion e = null;
                // Keeps the last ServerCompanion found in the overworld; the test spawned only
                // one.
                for (var en : host.server().overworld().getAllEntities()) if (en instanceof ServerCompanion c) e = c;
                boolean[] r = new boolean[6];
                // Five refusals in a row are what the stuck report is expected to follow.
                for (int i = 0; i < 5; i++) r[i] = e.getInteractionManager().tryBreakBlock(inside);
                r[5] = e.getInteractionManager().tryBreakBlock(outside);
                return r;
            });
            // Indexes 0 to 4 are the inside attempts and index 5 the outside one: five false
            // values, then true.
            assertArrayEquals(new boolean[]{false, false, false, false, false, true}, broken);
            JsonObject stuck = client.event("stuck", 5000);
            assertEquals("nodig", stuck.get("reason").getAsString());
            // The inside block is still stone, while the outside one, broken by the sixth call, is
            // now air.
            assertTrue(onServer(host, () -> host.server().overworld().getBlockState(inside).is(Blocks.STONE)));
            assertTrue(onServer(host, () -> host.server().overworld().getBlockState(outside).isAir()));
        } finally {
            host.stop();
        }
    }
}
