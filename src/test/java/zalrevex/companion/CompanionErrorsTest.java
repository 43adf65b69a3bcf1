/*
 * Checks the error paths of the control port against one hosted server: handshake refusals,
 * malformed or invalid requests, limits, protected attack targets and turning the port off in
 * config. All tests share one static host and one connected client and run in a fixed @Order.
 * Later tests depend on earlier state: companions spawned in order 4 and the port closed last.
 */
package zalrevex.companion;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import host.CompanionHost;

import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import zalrevex.companion.net.Protocol;

/** 握手和指令参数的各种错。 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CompanionErrorsTest {
    @TempDir
    static Path dir;
    static int port;
    static CompanionHost host;
    static ControlClient client;

    @BeforeAll
    static void start() throws Exception {
        port = ControlClient.freePort();
        // max_companions=2 lets the limit be hit with a third spawn in order 4.
        host = ControlClient.startHost(dir, port, "max_companions=2\n", ControlClient.printed());
        client = new ControlClient(port, ControlClient.TOKEN, Protocol.VERSION);
        // Consumes the WELCOME frame so later takes don't have to skip it.
        client.take(Protocol.WELCOME);
    }

    @AfterAll
    static void stop() throws Exception {
        client.close();
        host.stop();
    }

    /** 握手失败时收到的错误码。 */
    static int refusal(String token, int version) throws Exception {
        try (ControlClient c = new ControlClient(port, token, version)) {
            // Opens a separate connection and reads the u16 error code at offset 0 of its ERROR
            // payload; try-with-resources closes it.
            return Protocol.u16(c.take(Protocol.ERROR).payload, 0);
        }
    }

    static String code(JsonObject response) {
        // Passes the whole response as the message, so a failure shows what came back.
        assertFalse(response.get("ok").getAsBoolean(), response.toString());
        return response.get("code").getAsString();
    }

    @Test
    @Order(1)
    void handshakeErrors() throws Exception {
        assertEquals(Protocol.E_BAD_TOKEN, refusal("wrong-token-0123456789", Protocol.VERSION));
        assertEquals(Protocol.E_VERSION, refusal(ControlClient.TOKEN, 0));
        // A valid handshake is still refused because the shared client already holds the session.
        assertEquals(Protocol.E_BUSY, refusal(ControlClient.TOKEN, Protocol.VERSION));
        // The encoder itself rejects a payload one byte over MAX_PAYLOAD.
        assertThrows(IllegalArgumentException.class, () -> Protocol.encode(Protocol.REQUEST, new byte[Protocol.MAX_PAYLOAD + 1]));
    }

    @Test
    @Order(2)
    void pingIsEchoed() throws Exception {
        client.send(Protocol.PING, new byte[]{7, 8, 9});
        // Also matches on length 3, so the empty PONGs answering the keep-alive pings are skipped.
        assertArrayEquals(new byte[]{7, 8, 9}, client.take(f -> f.type == Protocol.PONG && f.payload.length == 3, 5000).payload);
    }

    @Test
    @Order(3)
    void requestErrorsBeforeAnyCompanion() throws Exception {
        client.send(Protocol.REQUEST, Protocol.utf8("不是 JSON"));
        assertEquals("bad_json", code(ControlClient.json(client.take(Protocol.RESPONSE))));
        // Valid JSON without an id is still reported as bad_json.
        client.send(Protocol.REQUEST, Protocol.utf8("{\"op\":\"status\"}"));
        assertEquals("bad_json", code(ControlClient.json(client.take(Protocol.RESPONSE))));
        assertEquals("unknown_op", code(client.request("fly", "")));
        // goto before anything has been spawned gives no_companion.
        assertEquals("no_companion", code(client.request("goto", "\"x\":1,\"z\":1")));
        assertEquals("bad_args", code(client.request("spawn", "\"name\":\"A§b\"")));
        // The space falls outside the allowed tag characters.
        assertEquals("bad_args", code(client.request("spawn", "\"tag\":\"a b\"")));
        // The dimension has no namespace, so it is rejected.
        assertEquals("bad_args", code(client.request("spawn", "\"x\":1,\"z\":1,\"dim\":\"overworld\"")));
    }

    @Test
    @Order(4)
    void requestErrorsWithCompanions() throws Exception {
        assertTrue(client.request("spawn", "\"name\":\"Ann\"").get("ok").getAsBoolean());
        // Name clashes ignore case: "ann" collides with "Ann".
        assertEquals("name_taken", code(client.request("spawn", "\"name\":\"ann\"")));
        // Stripping the format code leaves an empty text, which is rejected.
        assertEquals("bad_args", code(client.request("say", "\"text\":\"§c\"")));
        // After lower-casing, "oak log" still has a space, which no item ID allows.
        assertEquals("bad_args", code(client.request("collect", "\"item\":\"Oak Log\"")));
        assertEquals("bad_args", code(client.request("follow", "\"player\":\"bad name!\"")));
        // Waits for the companion to leave the starting state before the item and mob checks
        // below.
        client.awaitReady();
        assertEquals("rejected", code(client.request("collect", "\"item\":\"minecraft:unobtainium\"")));
        assertEquals("forbidden", code(client.request("attack", "\"mob\":\"villager\"")));
        assertEquals("forbidden", code(client.request("attack", "\"mob\":\"player\"")));
        assertEquals("forbidden", code(client.request("attack", "\"mob\":\"zalrevex_companion:companion\"")));

        assertTrue(client.request("spawn", "\"name\":\"Ben\"").get("ok").getAsBoolean());
        // With two companions and no target named, goto cannot pick one.
        assertEquals("ambiguous", code(client.request("goto", "\"x\":1,\"z\":1")));
        // A third spawn exceeds max_companions=2.
        assertEquals("limit", code(client.request("spawn", "\"name\":\"Cat\"")));
    }

    @Test
    @Order(5)
    void attackSkipsProtectedEntities() throws Exception {
        var level = host.server().overworld();
        Zombie named = EntityType.ZOMBIE.create(level);
        named.setCustomName(Component.literal("Bert"));
        // A zombie with a custom name counts as protected; an unnamed one does not; a player does.
        assertTrue(AttackTask.protectedEntity(named));
        assertFalse(AttackTask.protectedEntity(EntityType.ZOMBIE.create(level)));
        assertTrue(AttackTask.protectedEntity(host.server().getPlayerList().getPlayerByName("Alex")));
    }

    @Test
    @Order(6)
    void disablingThePortEndsTheConnection() throws Exception {
        // Rewriting the config with enabled=false makes the host end the open session with an END
        // frame; the 10 s wait leaves time for the host to notice the change.
        Files.writeString(dir.resolve("config/zalrevex/companion.properties"), "enabled=false\n");
        assertEquals("伙伴控制端口已在配置里关闭", client.take(f -> f.type == Protocol.END, 10_000).text());
        // After that, nothing is listening on the port any more.
        assertThrows(ConnectException.class, () -> new ControlClient(port, ControlClient.TOKEN, 1));
    }
}
