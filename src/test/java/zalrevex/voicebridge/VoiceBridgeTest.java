/*
 * Runs the voice bridge plugin inside a voice host with two listeners, Alex and Bob, and drives
 * its port through ControlClient with the shared token. The tests share one host and run in a
 * fixed order, rewriting the config file between them while the plugin keeps running. Test 1
 * streams PCM and reads PONG and STATUS, test 2 checks refused handshakes and a bad frame, test 3
 * turns on the self-test tone, and test 4 disables the port. Every config from writeConfig
 * excludes bob, so Bob's packet count is expected to stay zero.
 */
package zalrevex.voicebridge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zalrevex.companion.ControlClient.TOKEN;
import static zalrevex.companion.ControlClient.waitFor;

import de.maxhenkel.voicechat.api.VoicechatConnection;

import host.VoiceHost;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import zalrevex.companion.ControlClient;

/** 宿主里起语音服务器，经音乐共享端口推 PCM。 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VoiceBridgeTest {
    /**
     * Static, so one temporary directory holds the host's config for all ordered tests.
     */
    @TempDir
    static Path dir;
    static int port;
    static VoiceHost host;
    static VoicechatConnection alex;
    static VoicechatConnection bob;

    /**
     * Overwrites the whole file each time, so earlier extra lines vanish unless repeated; extra
     * must end each of its lines with a newline.
     */
    static void writeConfig(String extra) throws Exception {
        Path file = dir.resolve("config/zalrevex/voicebridge.properties");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "enabled=true\nport=" + port + "\ntoken=" + TOKEN + "\nexclude=bob\n" + extra);
    }

    @BeforeAll
    static void start() throws Exception {
        port = ControlClient.freePort();
        writeConfig("");
        // The host loads the plugin by its class name.
        host = new VoiceHost(dir, "zalrevex.voicebridge.VoiceBridgePlugin");
        alex = host.connect("Alex");
        bob = host.connect("Bob");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /**
     * Payload layout: a 32-bit sequence number at offset 0, then FRAME_SAMPLES 16-bit sine samples
     * of amplitude 8000; sample i sits at byte 4 + 2i, so sample 3 occupies bytes 10 and 11.
     */
    static byte[] pcm(long seq) {
        byte[] p = new byte[Protocol.PCM_PAYLOAD];
        Protocol.putU32(p, 0, seq);
        for (int i = 0; i < Protocol.FRAME_SAMPLES; i++) Protocol.putU16(p, 4 + 2 * i, (int) (8000 * Math.sin(i / 10.0)));
        return p;
    }

    /**
     * Expects the handshake to be refused and returns the 16-bit code at the start of the ERROR
     * payload.
     */
    static int refusal(String token, int version) throws Exception {
        try (ControlClient c = new ControlClient(port, token, version)) {
            return Protocol.u16(c.take(Protocol.ERROR).payload, 0);
        }
    }

    @Test
    @Order(1)
    void pcmReachesEveryListenerButTheExcluded() throws Exception {
        try (ControlClient c = new ControlClient(port, TOKEN, Protocol.VERSION)) {
            byte[] welcome = c.take(Protocol.WELCOME).payload;
            // WELCOME holds a 32-bit field at offset 2, a 16-bit field at offset 9 and UTF-8 text
            // from offset 11 to the end, so the text length is the payload length minus 11.
            assertEquals(48000, Protocol.u32(welcome, 2));
            assertEquals(1, Protocol.u16(welcome, 9));
            assertEquals("0.2.0", new String(welcome, 11, welcome.length - 11, StandardCharsets.UTF_8));
            // Sends 25 frames with sequence numbers 0 to 24; delivery lags the sends, so Alex's
            // count is polled.
            for (int i = 0; i < 25; i++) c.send(Protocol.PCM, pcm(i));
            waitFor(() -> alex.packets() >= 25, 5000);
            // Checked only after Alex has all 25, so Bob had the same chance to receive them.
            assertEquals(0, bob.packets());

            c.send(Protocol.PING, new byte[]{1, 2});
            // The predicate picks the two-byte PONG out of other frames that may arrive first, and
            // its payload must echo the PING.
            assertArrayEquals(new byte[]{1, 2}, c.take(f -> f.type == Protocol.PONG && f.payload.length == 2, 5000).payload);
            // Earlier STATUS frames may show a count below 25 at offset 9, so the test waits for
            // one that reaches it.
            byte[] status = c.take(f -> f.type == Protocol.STATUS && Protocol.u32(f.payload, 9) >= 25, 5000).payload;
            assertEquals(1, Protocol.u16(status, 0));
            assertEquals(25, Protocol.u32(status, 5));
            assertEquals(0, Protocol.u32(status, 17));
            c.send(Protocol.END, Protocol.utf8("放完了"));
        }
        // BYE 之后槽位空出来，下一个连接能进
        try (ControlClient c = new ControlClient(port, TOKEN, Protocol.VERSION)) {
            // Getting WELCOME here shows the slot was freed after END.
            c.take(Protocol.WELCOME);
        }
    }

    @Test
    @Order(2)
    void handshakeAndFrameErrors() throws Exception {
        // A wrong token and version 2 are each refused with their own code.
        assertEquals(Protocol.E_BAD_TOKEN, refusal("wrong-token-0123456789", Protocol.VERSION));
        assertEquals(Protocol.E_VERSION, refusal(TOKEN, 2));
        try (ControlClient c = new ControlClient(port, TOKEN, Protocol.VERSION)) {
            c.take(Protocol.WELCOME);
            // While one client holds the port, a second valid handshake is refused as busy, so
            // only one stream connects at a time.
            assertEquals(Protocol.E_BUSY, refusal(TOKEN, Protocol.VERSION));
            // A 100-byte PCM payload is answered with a protocol error on the open connection.
            c.send(Protocol.PCM, new byte[100]);
            assertEquals(Protocol.E_PROTOCOL, Protocol.u16(c.take(Protocol.ERROR).payload, 0));
        }
        byte[] tooLong = {0x10, 0, 0x01, 0x10};
        // Protocol.read rejects this four-byte header with a ProtocolException.
        assertThrows(Protocol.ProtocolException.class, () -> Protocol.read(new ByteArrayInputStream(tooLong)));
    }

    @Test
    @Order(3)
    void selftestToneWithoutStream() throws Exception {
        // Taken before the rewrite, so only tone packets sent afterwards count toward the more
        // than 25 new ones.
        long before = alex.packets();
        writeConfig("selftest=true\n");
        waitFor(() -> alex.packets() > before + 25, 10_000);
        assertEquals(0, bob.packets());
    }

    @Test
    @Order(4)
    void disablingThePortSaysBye() throws Exception {
        // Turns the self-test off again before the port is checked.
        writeConfig("selftest=false\n");
        try (ControlClient c = new ControlClient(port, TOKEN, Protocol.VERSION)) {
            c.take(Protocol.WELCOME);
            // The file is replaced while this client is connected, and the bridge is expected to
            // send it END within 10 seconds.
            Files.writeString(dir.resolve("config/zalrevex/voicebridge.properties"), "enabled=false\n");
            c.take(f -> f.type == Protocol.END, 10_000);
        }
        // Once disabled, the port accepts no connections at all.
        assertThrows(ConnectException.class, () -> new ControlClient(port, TOKEN, Protocol.VERSION));
    }

    @Test
    void configRules(@TempDir Path tmp) throws Exception {
        Path template = tmp.resolve("voicebridge.properties");
        BridgeConfig.writeTemplate(template);
        // The template turns valid with only enabled flipped to true.
        assertNull(parse(Files.readString(template).replace("enabled=false", "enabled=true")).problem);
        // enabled accepts yes, on and 1 but not maybe; port 2000 passes, port 80 fails, and a
        // 15-character token fails where 16 pass.
        assertNull(parse("enabled=yes\nport=2000\ntoken=0123456789abcdef\n").problem);
        assertTrue(parse("enabled=on\nport=80\ntoken=0123456789abcdef\n").problem.startsWith("port"));
        assertTrue(parse("enabled=1\ntoken=0123456789abcde\n").problem.startsWith("token"));
        assertFalse(parse("enabled=maybe\n").enabled);
        UUID id = UUID.randomUUID();
        // The leading BOM is skipped, and the list is split on both the full-width semicolon and a
        // comma with spaces, mixing a UUID with names.
        BridgeConfig c = parse("\uFEFFexclude=Bob；" + id + ", carol\n");
        // Names match case-insensitively: BOB matches the bob entry under any UUID.
        assertTrue(c.excludes(UUID.randomUUID(), "BOB"));
        // A listed UUID matches even when the name is null.
        assertTrue(c.excludes(id, null));
        assertFalse(c.excludes(UUID.randomUUID(), "alex"));
    }

    /**
     * Passes the text as UTF-8 bytes, the form BridgeConfig.parse takes.
     */
    static BridgeConfig parse(String text) throws Exception {
        return BridgeConfig.parse(text.getBytes(StandardCharsets.UTF_8));
    }
}
