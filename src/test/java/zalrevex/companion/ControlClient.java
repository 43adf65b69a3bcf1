/*
 * Test helper that speaks the mod's framed protocol over a local socket and starts a hosted server
 * configured for it. The constructor sends HELLO, then starts two daemon threads. One reads frames
 * into the shared received list and wakes waiters. The other sends an empty PING every 3 s until
 * the socket closes. take removes the first matching frame, so each frame is consumed once and
 * unrequested frames stay queued. request numbers each command and waits for the RESPONSE with the
 * same id.
 */
package zalrevex.companion;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.CompanionHost;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import zalrevex.companion.net.Protocol;

/** 测试用：在游戏目录里写好配置、起宿主，再用模组自己的帧协议连控制端口（音乐共享的帧头和 HELLO 与它相同，也用它）。 */
public final class ControlClient implements AutoCloseable {
    /**
     * 21 ASCII bytes, long enough for a token and short enough for its one-byte length in HELLO.
     */
    public static final String TOKEN = "test-token-0123456789";

    final Socket socket;
    private final OutputStream out;
    private final List<Protocol.Frame> received = new ArrayList<>();
    private int nextId = 1;

    public ControlClient(int port, String token, int version) throws IOException {
        socket = new Socket("127.0.0.1", port);
        out = socket.getOutputStream();
        byte[] t = token.getBytes(StandardCharsets.UTF_8);
        byte[] name = "测试".getBytes(StandardCharsets.UTF_8);
        // HELLO layout: u16 version, low byte first; one byte of token length; the token; then the
        // client's display name.
        byte[] hello = new byte[3 + t.length + name.length];
        hello[0] = (byte) version;
        hello[1] = (byte) (version >>> 8);
        // The cast keeps only the low byte, so a token must be at most 255 bytes.
        hello[2] = (byte) t.length;
        System.arraycopy(t, 0, hello, 3, t.length);
        System.arraycopy(name, 0, hello, 3 + t.length, name.length);
        send(Protocol.HELLO, hello);
        Thread reader = new Thread(() -> {
            try (var in = socket.getInputStream()) {
                // read returns null at end of stream, which ends the reader.
                for (Protocol.Frame f; (f = Protocol.read(in)) != null; ) {
                    synchronized (received) {
                        received.add(f);
                        // Wakes any take that is waiting for a new frame.
                        received.notifyAll();
                    }
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        Thread keepAlive = new Thread(() -> {
            try {
                while (!socket.isClosed()) {
                    Thread.sleep(3000);
                    // Keeps the connection alive while tests sit idle; any failure, e.g. a closed
                    // socket, ends this thread.
                    send(Protocol.PING, new byte[0]);
                }
            } catch (Exception ignored) {
            }
        });
        keepAlive.setDaemon(true);
        keepAlive.start();
    }

    /**
     * Synchronized so frames from the keep-alive thread and the test thread never interleave on
     * the stream.
     */
    public synchronized void send(int type, byte[] payload) throws IOException {
        out.write(Protocol.encode(type, payload));
        out.flush();
    }

    /** 取走第一帧满足条件的帧，最多等 ms 毫秒；等不到就失败。 */
    public Protocol.Frame take(Predicate<Protocol.Frame> p, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (received) {
            while (true) {
                for (int i = 0; i < received.size(); i++) {
                    // Takes the oldest match; frames that do not match stay for later takes.
                    if (p.test(received.get(i))) return received.remove(i);
                }
                long left = end - System.currentTimeMillis();
                // Fails once the deadline passes, listing every queued frame's type and text.
                if (left <= 0) throw new AssertionError("等不到想要的帧，收到的：" + describe());
                // Waits only for the time left; after a wake-up the whole list is scanned again.
                received.wait(left);
            }
        }
    }

    private String describe() {
        StringBuilder sb = new StringBuilder();
        for (Protocol.Frame f : received) sb.append("\n0x").append(Integer.toHexString(f.type)).append(' ').append(f.text());
        return sb.toString();
    }

    public Protocol.Frame take(int type) throws InterruptedException {
        return take(f -> f.type == type, 10_000);
    }

    /** 发一条指令，等它的应答。args 是 JSON 对象里的其余字段，如 {@code "\"name\":\"Ann\""}。 */
    JsonObject request(String op, String args) throws IOException, InterruptedException {
        // Ids start at 1 and grow per client, so each response matches exactly one request.
        int id = nextId++;
        // args is pasted in unescaped, so it must already be valid JSON members.
        send(Protocol.REQUEST, Protocol.utf8("{\"id\":" + id + ",\"op\":\"" + op + "\"" + (args.isEmpty() ? "" : "," + args) + "}"));
        return json(take(f -> f.type == Protocol.RESPONSE && json(f).get("id").getAsInt() == id, 10_000));
    }

    /** 等所有伙伴都准备好（跑过第一 tick、有了控制器，状态不再是 starting）。 */
    void awaitReady() throws Exception {
        // Polls status up to 100 times, 50 ms apart, so about 5 s in all.
        for (int i = 0; i < 100; i++) {
            boolean ready = true;
            for (var c : request("status", "").getAsJsonArray("companions")) {
                // One companion still "starting" keeps ready false.
                ready &= !"starting".equals(c.getAsJsonObject().get("state").getAsString());
            }
            if (ready) return;
            Thread.sleep(50);
        }
        throw new AssertionError("伙伴一直没准备好");
    }

    JsonObject event(String name, long ms) throws InterruptedException {
        return json(take(f -> f.type == Protocol.EVENT && json(f).get("event").getAsString().equals(name), ms));
    }

    static JsonObject json(Protocol.Frame f) {
        return JsonParser.parseString(f.text()).getAsJsonObject();
    }

    /** WELCOME：[u16 版本][JSON]。 */
    static JsonObject welcome(Protocol.Frame f) {
        // Skips the 2-byte version before the JSON.
        return JsonParser.parseString(new String(f.payload, 2, f.payload.length - 2, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    // ---- 宿主 ----

    public static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port; the socket is closed before the port is handed out.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static Path writeConfig(Path gameDir, int port, String extra) throws IOException {
        Path file = gameDir.resolve("config/zalrevex/companion.properties");
        Files.createDirectories(file.getParent());
        // Overwrites the whole file, which is also how tests trigger a config reload.
        Files.writeString(file, "enabled=true\nport=" + port + "\ntoken=" + TOKEN + "\n" + extra);
        return file;
    }

    /** 带 PlayerEngine 起宿主，并让 Alex 带着模组进服。 */
    static CompanionHost startHost(Path gameDir, int port, String extra, List<String> printed) throws Exception {
        writeConfig(gameDir, port, extra);
        CompanionHost host = new CompanionHost(gameDir, true, false, printed::add);
        host.start();
        host.join("Alex", true);
        // The join is asynchronous, so waits up to 5 s for the player to appear.
        waitFor(() -> host.server().getPlayerList().getPlayerByName("Alex") != null, 5000);
        return host;
    }

    public static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("等不到条件成立");
            Thread.sleep(20);
        }
    }

    /** 在服务器主线程上做一件事，等它的结果。 */
    static <T> T onServer(CompanionHost host, Supplier<T> task) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        // Runs the task on the server's main thread, where world and entity state live.
        host.server().execute(() -> {
            try {
                f.complete(task.get());
            } catch (Throwable t) {
                // A failure is handed back and rethrown from get as an ExecutionException.
                f.completeExceptionally(t);
            }
        });
        // Gives up after 5 s with a TimeoutException.
        return f.get(5, TimeUnit.SECONDS);
    }

    static List<String> printed() {
        // Thread-safe list, since lines are added from the host while tests read them.
        return new CopyOnWriteArrayList<>();
    }
}
