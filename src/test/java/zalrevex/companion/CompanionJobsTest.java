/*
 * Drives companions through each command, end to end, in a hosted server controlled over the
 * control port. The tests share one host, one client and the captured console output, and run in
 * @Order. A companion spawned in order 1 is used by the next tasks and despawned in order 6. Later
 * tests spawn, kill, reload config and join a second player. World state is read or changed
 * through onServer, so it happens on the server thread. Task results come back as task_finished
 * events.
 */
package zalrevex.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zalrevex.companion.ControlClient.onServer;

import com.google.gson.JsonObject;

import host.CompanionHost;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import zalrevex.companion.net.Protocol;

/** 每个指令一条：宿主里起服务器，经控制端口指挥一个伙伴。 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CompanionJobsTest {
    @TempDir
    static Path dir;
    static final List<String> printed = ControlClient.printed();
    static int port;
    static CompanionHost host;
    static ControlClient client;

    @BeforeAll
    static void start() throws Exception {
        port = ControlClient.freePort();
        // No extra config, so the host's default companion limit applies.
        host = ControlClient.startHost(dir, port, "", printed);
        client = new ControlClient(port, ControlClient.TOKEN, Protocol.VERSION);
        // The WELCOME payload is a u16 version followed by JSON; welcome skips the version.
        JsonObject welcome = ControlClient.welcome(client.take(Protocol.WELCOME));
        assertEquals("0.1.0", welcome.get("mod").getAsString());
    }

    @AfterAll
    static void stop() throws Exception {
        client.close();
        host.stop();
    }

    static JsonObject finished(String op) throws InterruptedException {
        // Tasks can take long in the world, hence the 30 s wait; the op check makes sure the event
        // belongs to this task.
        JsonObject ev = client.event("task_finished", 30_000);
        assertEquals(op, ev.getAsJsonObject("task").get("op").getAsString());
        return ev;
    }

    @Test
    @Order(1)
    void spawnStatusAndGoto() throws Exception {
        // Spawns next to the joined player.
        JsonObject r = client.request("spawn", "\"name\":\"Ann\",\"near\":\"Alex\"");
        assertTrue(r.get("ok").getAsBoolean(), r.toString());
        assertEquals("Ann", client.event("spawned", 5000).getAsJsonObject("info").get("name").getAsString());

        client.awaitReady();
        JsonObject status = client.request("status", "");
        assertEquals(1, status.getAsJsonArray("companions").size());
        // 每 2 秒推一帧 STATUS
        client.take(f -> f.type == Protocol.STATUS && ControlClient.json(f).getAsJsonArray("companions").size() == 1, 5000);

        assertTrue(client.request("goto", "\"x\":6,\"z\":0").get("ok").getAsBoolean());
        client.event("task_started", 5000);
        assertEquals("done", finished("goto").get("result").getAsString());
        // Entity positions are read on the server thread.
        double x = onServer(host, () -> {
            for (var e : host.server().overworld().getAllEntities()) if (e instanceof ServerCompanion c) return c.getX();
            return Double.NaN;
        });
        // Expects about 6.5, the centre of block x=6, within one block.
        assertEquals(6.5, x, 1.0);
    }

    @Test
    @Order(2)
    void collectThenGive() throws Exception {
        // Drops three oak logs near the companion for it to pick up.
        onServer(host, () -> host.server().overworld().addFreshEntity(
                new ItemEntity(host.server().overworld(), 8.5, 64, 2.5, new ItemStack(Items.OAK_LOG, 3))));
        // The item is given without a namespace.
        assertTrue(client.request("collect", "\"item\":\"oak_log\",\"count\":3").get("ok").getAsBoolean());
        JsonObject done = finished("collect");
        assertEquals("done", done.get("result").getAsString(), done.toString());
        assertEquals(3, done.get("gained").getAsInt());

        assertTrue(client.request("give", "\"player\":\"Alex\",\"item\":\"minecraft:oak_log\",\"count\":2").get("ok").getAsBoolean());
        JsonObject given = finished("give");
        assertEquals("done", given.get("result").getAsString(), given.toString());
        assertEquals(2, given.get("given").getAsInt());
        // 3 collected minus 2 given leaves 1.
        assertEquals(1, given.get("have").getAsInt());
    }

    @Test
    @Order(3)
    void attackKillsTheMob() throws Exception {
        onServer(host, () -> {
            Zombie z = EntityType.ZOMBIE.create(host.server().overworld());
            // Places the zombie a few blocks from the companion.
            z.moveTo(4.5, 64, 4.5, 0, 0);
            return host.server().overworld().addFreshEntity(z);
        });
        assertTrue(client.request("attack", "\"mob\":\"zombie\"").get("ok").getAsBoolean());
        JsonObject done = finished("attack");
        assertEquals("done", done.get("result").getAsString(), done.toString());
        assertEquals(1, done.get("killed").getAsInt());
    }

    @Test
    @Order(4)
    void followUntilStopped() throws Exception {
        JsonObject r = client.request("follow", "\"player\":\"Alex\"");
        // follow never finishes on its own; its task id is kept to compare with what stop reports.
        int task = r.getAsJsonObject("task").get("id").getAsInt();
        JsonObject stopped = client.request("stop", "");
        assertEquals(task, stopped.getAsJsonArray("stopped").get(0).getAsInt());
        // A stopped task finishes as cancelled.
        assertEquals("cancelled", finished("follow").get("result").getAsString());
    }

    @Test
    @Order(5)
    void sayReachesPlayersWithoutFormatCodes() throws Exception {
        assertTrue(client.request("say", "\"text\":\"你好 §c啊\"").get("ok").getAsBoolean());
        // The § format code is stripped before the chat line reaches the player.
        ControlClient.waitFor(() -> printed.contains("[Alex 收到] <Ann> 你好 啊"), 5000);
        assertTrue(client.request("say", "\"text\":\"悄悄话\",\"to\":\"Alex\"").get("ok").getAsBoolean());
        // Sending with "to" produces a whisper, marked with the （悄悄话） prefix.
        ControlClient.waitFor(() -> printed.contains("[Alex 收到] （悄悄话）<Ann> 悄悄话"), 5000);
    }

    @Test
    @Order(6)
    void despawnRemovesIt() throws Exception {
        // despawn with no arguments removes the one companion left.
        JsonObject r = client.request("despawn", "");
        assertEquals(1, r.getAsJsonArray("removed").size());
        client.event("removed", 5000);
        assertEquals(0, client.request("status", "").getAsJsonArray("companions").size());
    }

    @Test
    @Order(7)
    void deathIsReported() throws Exception {
        // Keeps the new companion's id to match against the died event.
        int dee = client.request("spawn", "\"name\":\"Dee\"").get("companion").getAsInt();
        onServer(host, () -> {
            // Kills every companion on the server thread.
            for (var e : host.server().overworld().getAllEntities()) if (e instanceof ServerCompanion c) c.kill();
            return null;
        });
        assertEquals(dee, client.event("died", 5000).get("companion").getAsInt());
        assertEquals(0, client.request("status", "").getAsJsonArray("companions").size());
    }

    @Test
    @Order(8)
    void configReloadIsPushedWithProblems() throws Exception {
        // Rewrites the config for a live reload: an unparseable max_companions and one no-dig
        // zone.
        ControlClient.writeConfig(dir, port, "max_companions=abc\nnodig.base=minecraft:overworld 0 0 0 10 10 10\n");
        JsonObject config = client.event("config_applied", 10_000).getAsJsonObject("config");
        // The bad value falls back to 4 and is the single reported problem, while the zone is
        // still applied under the name base.
        assertEquals(4, config.get("maxCompanions").getAsInt());
        assertEquals(1, config.getAsJsonArray("problems").size());
        assertEquals("base", config.getAsJsonArray("zones").get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    @Order(9)
    void joinCheckTurnsAwayClientsWithoutTheMod() throws Exception {
        // Joins a second player without the mod installed.
        host.join("Bob", false);
        // The disconnect reason has to name the mod's jar file.
        ControlClient.waitFor(() -> printed.stream().anyMatch(l -> l.startsWith("[Bob 被断开]")
                && l.contains("zalrevex-companion-neoforge-1.21.1-0.1.0.jar")), 5000);
        assertNull(host.server().getPlayerList().getPlayerByName("Bob"));
    }
}
