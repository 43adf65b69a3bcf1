package zalrevex.voicebridge;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The loopback TCP port the broadcaster connects to.
 * <p>
 * Every connection must speak the protocol and present the token before it may
 * broadcast. Only one connection broadcasts at a time; any further one is
 * refused with an {@code ERROR}. The port is reopened whenever the configured
 * port changes.
 */
final class ControlServer {

    /**
     * Used as the read timeout until HELLO is accepted; expiring before then ends the connection
     * with the handshake-timeout reason.
     */
    static final int HANDSHAKE_TIMEOUT_MS = 5_000;

    /** No frame — audio, ping, anything — for this long and the peer is gone. */
    static final int IDLE_TIMEOUT_MS = 5_000;
    /**
     * Counts every open socket, including ones still handshaking; the Acceptor closes any socket
     * beyond this count at once, without a reply.
     */
    static final int MAX_CONNECTIONS = 4;

    /** How often a port that could not be opened is retried. */
    static final long BIND_RETRY_MS = 10_000L;

    /** Frames the mod may queue ahead of the socket. */
    static final int OUTBOX_FRAMES = 64;

    /**
     * A socket write that has not finished in this long means the guest has
     * stopped reading; the connection is dropped.
     */
    static final long WRITE_STALL_MS = 5_000L;

    /**
     * How long a final frame (an ERROR or a BYE) gets to actually reach the
     * guest before the socket is closed.
     */
    static final long END_FLUSH_MS = 500L;

    private final AudioEngine engine;
    private final Listeners listeners;

    /**
     * The fields from here to bindFailures are read and written only while holding this object's
     * monitor.
     */
    private ServerSocket server;
    private int boundPort = -1;
    /**
     * A value of -1 means no port is wanted, so tick() does not retry the bind.
     */
    private int wantedPort = -1;
    /**
     * Epoch milliseconds; 0 lets the next tryBind run immediately.
     */
    private long nextBindAttempt;
    /**
     * Consecutive bind failures; reset on success and whenever apply() rebinds.
     */
    private int bindFailures;

    /** Written by apply(), read by connection handshakes. */
    private volatile String token = "";
    /**
     * Cleared by closeServer() and read by handshakes on connection threads, so a connection
     * accepted just before closing is refused.
     */
    private volatile boolean accepting;
    /**
     * Once close() sets this, apply() and tick() return without doing anything.
     */
    private boolean closed;

    /**
     * Holds the one connection that passed its handshake; only that connection's cleanup clears
     * it.
     */
    private final AtomicReference<Connection> active = new AtomicReference<>();
    private final AtomicInteger open = new AtomicInteger();
    /**
     * Ids start at 1 and name the connection threads and log lines.
     */
    private final AtomicInteger counter = new AtomicInteger();

    ControlServer(AudioEngine engine, Listeners listeners) {
        this.engine = engine;
        this.listeners = listeners;
    }

    /** Opens, re-opens or closes the port to match {@code config}. */
    synchronized void apply(BridgeConfig config) {
        if (closed) {
            return;
        }
        // The token is replaced before the enabled check, so new handshakes compare against it
        // even when the port is being closed.
        token = config.token;

        // A disabled or invalid config closes the listener and sends any broadcaster a BYE; the
        // warning is logged only when the config is enabled but has a problem.
        if (!config.enabled || config.problem != null) {
            if (config.enabled) {
                Log.warn("配置有问题，音乐共享端口不打开：" + config.problem);
            }
            wantedPort = -1;
            if (server != null) {
                closeServer();
                Log.info("音乐共享端口已关闭（" + (config.enabled ? "配置有问题" : "配置里 enabled=false") + "）");
            }
            Connection connection = active.get();
            if (connection != null) {
                connection.end("音乐共享已在配置里关闭");
            }
            return;
        }

        wantedPort = config.port;

        // Same port already bound: the listener and the current broadcaster are left alone.
        if (server != null && boundPort == config.port) {
            return;
        }
        if (server != null) {
            closeServer();
            Connection connection = active.get();
            if (connection != null) {
                connection.end("端口改了，请重新连接");
            }
        }
        // Resetting the retry state makes tryBind run now, and a failure is warned about at once.
        nextBindAttempt = 0L;
        bindFailures = 0;
        tryBind();
    }

    /**
     * Re-tries the port if it is not open yet, and pushes a STATUS frame to the
     * broadcaster.
     */
    void tick() {
        synchronized (this) {
            if (closed) {
                return;
            }
            if (server == null && wantedPort > 0 && System.currentTimeMillis() >= nextBindAttempt) {
                tryBind();
            }
        }
        // The STATUS push happens after the monitor is released and reaches only the broadcasting
        // connection.
        Connection connection = active.get();
        if (connection != null) {
            connection.sendStatus();
        }
    }

    /**
     * Closing is permanent; end() may wait up to END_FLUSH_MS while the monitor is held.
     */
    synchronized void close(String reason) {
        closed = true;
        wantedPort = -1;
        closeServer();
        Connection connection = active.get();
        if (connection != null) {
            connection.end(reason);
        }
    }

    boolean hasBroadcast() {
        return active.get() != null;
    }

    private void tryBind() {
        // Callers hold the monitor and set wantedPort before calling.
        int port = wantedPort;
        try {
            ServerSocket socket = new ServerSocket();
            try {
                // loopback only
                socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 4);
            } catch (IOException e) {
                // Closes the unbound ServerSocket so it does not stay open after a failed bind.
                socket.close();
                throw e;
            }
            server = socket;
            boundPort = port;
            accepting = true;
            // Each Acceptor keeps its own ServerSocket, so closing that socket ends that thread
            // even after a new one is bound.
            Thread accept = new Thread(new Acceptor(socket), "ZalreVex-VoiceBridge-Accept");
            accept.setDaemon(true);
            accept.start();
            Log.info("音乐共享端口已打开：127.0.0.1:" + port + "（只接受本机连接，同一时间只接受一个广播连接）"
                    + (bindFailures > 0 ? "，之前失败了 " + bindFailures + " 次" : ""));
            bindFailures = 0;
        } catch (IOException e) {
            nextBindAttempt = System.currentTimeMillis() + BIND_RETRY_MS;
            // warn on the first failure, then once every 30 retries
            if (bindFailures++ % 30 == 0) {
                Log.warn("打不开端口 127.0.0.1:" + port + "（" + e.getMessage()
                        + "），每 10 秒重试一次。端口可能被别的程序占用了，一直失败的话请换一个端口。");
            }
        }
    }

    private void closeServer() {
        // Cleared first so handshakes still in progress refuse with code 5. Connections that are
        // already open are not closed here.
        accepting = false;
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
        server = null;
        boundPort = -1;
    }

    private final class Acceptor implements Runnable {
        private final ServerSocket socket;

        Acceptor(ServerSocket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            while (!socket.isClosed()) {
                Socket client;
                try {
                    client = socket.accept();
                } catch (IOException e) {
                    // Closing the socket makes accept() throw; the isClosed check keeps that
                    // normal shutdown out of the error log. Any other failure drops this listener so
                    // tick() binds again after BIND_RETRY_MS.
                    if (!socket.isClosed()) {
                        Log.error("接受连接时出错", e);
                        synchronized (ControlServer.this) {
                            if (server == socket) {
                                closeServer();
                                nextBindAttempt = System.currentTimeMillis() + BIND_RETRY_MS;
                            }
                        }
                    }
                    return;
                }
                // Incrementing before the check reserves a slot atomically across threads; an
                // overshoot is undone and the client is dropped.
                if (open.incrementAndGet() > MAX_CONNECTIONS) {
                    open.decrementAndGet();
                    closeQuietly(client);
                    continue;
                }
                Connection connection = new Connection(client, counter.incrementAndGet());
                Thread thread = new Thread(connection, "ZalreVex-VoiceBridge-Conn-" + connection.id);
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    private final class Connection implements Runnable {
        final Socket socket;
        final int id;

        private OutputStream out;
        private String name = "";
        private boolean broadcasting;
        /**
         * -1 means no PCM frame has arrived yet, so the first frame is never counted as a gap.
         */
        private long lastSeq = -1;
        private long gaps;
        private boolean warnedUnknown;
        /**
         * Set from other threads by end() or stalled() before they close the socket, so the
         * reader's resulting exit reports this reason.
         */
        private volatile String endReason;

        /**
         * Holds 66 frames; offer() without a timeout drops a frame when the queue is full.
         */
        private final BlockingQueue<byte[]> outbox = new ArrayBlockingQueue<>(OUTBOX_FRAMES + 2);
        /**
         * Counted down once, when the sender thread exits for any reason; sendLast waits on it.
         */
        private final CountDownLatch flushed = new CountDownLatch(1);
        private volatile Thread sender;
        /** Non-zero while a socket write is in progress; its age is the stall clock. */
        private volatile long writingSince;

        Connection(Socket socket, int id) {
            this.socket = socket;
            this.id = id;
        }

        @Override
        public void run() {
            String reason = "对方关闭了连接";
            try {
                // This short timeout covers the handshake only, and is replaced by IDLE_TIMEOUT_MS
                // once it succeeds.
                socket.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
                socket.setTcpNoDelay(true);
                InputStream in = new BufferedInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                // The sender starts before the handshake so refusal ERROR frames can be written.
                startSender();

                if (!handshake(in)) {
                    // handshake() answers its own refusal; just fall through to cleanup
                    return;
                }

                // Any frame, including PING, resets this timeout; 5 seconds without one throws
                // SocketTimeoutException.
                socket.setSoTimeout(IDLE_TIMEOUT_MS);
                reason = readLoop(in);
            } catch (SocketTimeoutException e) {
                reason = broadcasting ? "心跳超时（5 秒没收到数据）" : "握手超时";
            } catch (Protocol.ProtocolException e) {
                reason = "协议错误：" + e.getMessage();
                // Queues the ERROR, waits up to END_FLUSH_MS for it to be written, then closes the
                // socket.
                sendError(Protocol.E_PROTOCOL, e.getMessage());
            } catch (IOException e) {
                // Covers sockets closed by end() or stalled(); endReason explains why.
                reason = endReason != null ? endReason : "连接断开（" + e.getMessage() + "）";
            } catch (Throwable t) {
                reason = "内部错误：" + t;
                Log.error("处理广播连接时出错", t);
            } finally {
                // Closing the socket and interrupting the sender unblocks its take(), so the
                // sender thread ends as well.
                closeQuietly(socket);
                Thread thread = sender;
                if (thread != null) {
                    thread.interrupt();
                }
                open.decrementAndGet();
                if (broadcasting) {
                    // broadcasting is true only for the connection that won the slot, and
                    // compareAndSet clears the slot only if this connection still holds it.
                    active.compareAndSet(this, null);
                    engine.sessionEnded();
                    Log.info("广播连接已断开：" + displayName() + "，原因：" + reason
                            + "；本次共收到 " + engine.session.received.get() + " 帧"
                            + (gaps > 0 ? "，序号不连续 " + gaps + " 次" : ""));
                }
            }
        }

        /**
         * HELLO layout: bytes 0 to 1 are the version, byte 2 is the token length, then the token,
         * then the sender name. For example, a payload of 9 bytes with a token length of 3 has the
         * token at offsets 3 to 5 and the name at offset 6 with length 3.
         */
        private boolean handshake(InputStream in) throws IOException {
            Protocol.Frame frame = Protocol.read(in);
            if (frame == null) {
                return false;
            }
            // the first frame must be HELLO
            if (frame.type != Protocol.HELLO) {
                sendError(Protocol.E_PROTOCOL, "第一帧必须是 HELLO");
                return false;
            }
            byte[] p = frame.payload;
            // Three bytes are needed before the token length can be read.
            if (p.length < 3) {
                sendError(Protocol.E_PROTOCOL, "HELLO 太短");
                return false;
            }
            int version = Protocol.u16(p, 0);
            int tokenLength = p[2] & 0xFF;
            if (p.length < 3 + tokenLength) {
                sendError(Protocol.E_PROTOCOL, "HELLO 里的令牌长度不对");
                return false;
            }
            String presented = Protocol.utf8(p, 3, tokenLength);
            // The name is parsed before the version and token checks, so refusal log lines can
            // show it.
            name = Protocol.utf8(p, 3 + tokenLength, p.length - 3 - tokenLength).trim();

            if (version != Protocol.VERSION) {
                sendError(Protocol.E_VERSION,
                        "协议版本不支持：收到 " + version + "，模组支持 " + Protocol.VERSION);
                Log.warn("拒绝广播连接 #" + id + "：协议版本 " + version + " 不支持");
                return false;
            }

            String expected = token;
            // An empty configured token refuses every connection.
            if (expected.isEmpty() || !MessageDigest.isEqual(
                    expected.getBytes(StandardCharsets.UTF_8),
                    presented.getBytes(StandardCharsets.UTF_8))) {
                // The token is compared in constant time to avoid leaking it through response timing.
                sleepQuietly(300);
                sendError(Protocol.E_BAD_TOKEN, "令牌不对");
                Log.warn("拒绝广播连接 #" + id + "（" + displayName() + "）：令牌不对");
                return false;
            }

            if (!accepting) {
                // The listener closed after this connection was accepted. Do not
                // reserve the single broadcast slot during shutdown.
                sendError(Protocol.E_DISABLED, "音乐共享已关闭");
                return false;
            }

            // compareAndSet lets only one of several concurrent handshakes win. The current holder
            // may have left by the time it is read, hence the fallback name.
            if (!active.compareAndSet(null, this)) {
                Connection other = active.get();
                sendError(Protocol.E_BUSY, "已经有一个广播连接："
                        + (other != null ? other.displayName() : "未知") + "，请等它结束");
                Log.warn("拒绝广播连接 #" + id + "（" + displayName() + "）：已经有一个广播连接");
                return false;
            }
            // A close that ran after the check above found no broadcaster to end, so give the
            // slot back and refuse here.
            if (!accepting) {
                active.compareAndSet(this, null);
                sendError(Protocol.E_DISABLED, "音乐共享已关闭");
                return false;
            }

            broadcasting = true;
            engine.sessionStarted();

            // WELCOME: version, sample rate, samples per frame, channels, listener count, mod version
            byte[] version8 = Protocol.utf8("0.2.0");
            // WELCOME layout: version 1 at 0, 48000 Hz at 2, 960 samples at 6, 1 channel at 8,
            // listener count capped at 65535 at 9, then the version string from byte 11.
            byte[] welcome = new byte[11 + version8.length];
            Protocol.putU16(welcome, 0, Protocol.VERSION);
            Protocol.putU32(welcome, 2, Protocol.SAMPLE_RATE);
            Protocol.putU16(welcome, 6, Protocol.FRAME_SAMPLES);
            welcome[8] = Protocol.CHANNELS;
            Protocol.putU16(welcome, 9, Math.min(listeners.count(), 0xFFFF));
            System.arraycopy(version8, 0, welcome, 11, version8.length);
            outbox.offer(Protocol.encode(Protocol.WELCOME, welcome));

            Log.info("广播连接已建立：" + displayName() + "（#" + id + "，来自 " + socket.getRemoteSocketAddress()
                    + "），当前听众 " + listeners.count() + " 位");
            return true;
        }

        /** Reads frames until the peer leaves. Returns the reason it did. */
        private String readLoop(InputStream in) throws IOException {
            for (;;) {
                Protocol.Frame frame = Protocol.read(in);
                if (frame == null) {
                    return endReason != null ? endReason : "对方关闭了连接";
                }
                switch (frame.type) {
                    case Protocol.PCM -> {
                        // PCM_PAYLOAD is a 4-byte sequence number plus FRAME_SAMPLES samples of 2 bytes each.
                        if (frame.payload.length != Protocol.PCM_PAYLOAD) {
                            throw new Protocol.ProtocolException(
                                    "PCM 帧长度应为 " + Protocol.PCM_PAYLOAD + " 字节（序号 4 + " + Protocol.FRAME_SAMPLES + " 个 16 位采样），收到 "
                                            + frame.payload.length);
                        }
                        long seq = Protocol.u32(frame.payload, 0);
                        // Sequence numbers wrap at 32 bits: after 4294967295 the expected next
                        // value is 0. A mismatch counts one gap, and the frame is still played.
                        if (lastSeq >= 0 && seq != ((lastSeq + 1) & 0xFFFFFFFFL)) {
                            gaps++;
                        }
                        lastSeq = seq;
                        engine.offer(Protocol.pcmSamples(frame.payload));
                    }
                    // May block this reader for up to IDLE_TIMEOUT_MS while waiting for room in
                    // the outbox.
                    case Protocol.PING -> pong(frame.payload);
                    case Protocol.END -> { // BYE
                        // The BYE payload is an optional reason text; an empty one adds nothing to
                        // the log line.
                        String why = Protocol.utf8(frame.payload, 0, frame.payload.length).trim();
                        return "对方结束了广播" + (why.isEmpty() ? "" : "（" + why + "）");
                    }
                    default -> {
                        // Unknown frame types are ignored and logged once per connection.
                        if (!warnedUnknown) {
                            warnedUnknown = true;
                            Log.warn("广播连接发来了不认识的帧类型 0x" + Integer.toHexString(frame.type) + "，已忽略");
                        }
                    }
                }
            }
        }

        /**
         * Runs on tick()'s thread. For example, a write that started 6 seconds ago exceeds
         * WRITE_STALL_MS, so the socket is closed instead of queuing more.
         */
        void sendStatus() {
            long since = writingSince;
            if (since != 0 && System.nanoTime() - since > TimeUnit.MILLISECONDS.toNanos(WRITE_STALL_MS)) {
                stalled();
                return;
            }
            // STATUS layout: listeners (2 bytes), buffered (2 bytes, capped at 65535), source (1
            // byte), then five 4-byte counters at offsets 5, 9, 13, 17 and 21, for 25 bytes in
            // all.
            byte[] p = new byte[25];
            Protocol.putU16(p, 0, Math.min(listeners.count(), 0xFFFF));
            Protocol.putU16(p, 2, Math.min(engine.buffered(), 0xFFFF));
            p[4] = (byte) engine.currentSource();
            Protocol.putU32(p, 5, engine.session.received.get());
            Protocol.putU32(p, 9, engine.session.played.get());
            Protocol.putU32(p, 13, engine.session.sent.get());
            Protocol.putU32(p, 17, engine.session.dropped.get());
            Protocol.putU32(p, 21, engine.session.underruns.get());
            outbox.offer(Protocol.encode(Protocol.STATUS, p));
        }

        /** Asks the guest to leave; the reason reaches it in a BYE frame. */
        void end(String reason) {
            // The reason is set before the BYE so the reader's exit reports it.
            endReason = reason;
            sendLast(Protocol.END, Protocol.utf8(reason));
        }

        private void sendError(int code, String message) {
            sendLast(Protocol.ERROR, Protocol.errorPayload(code, message));
        }

        /**
         * Queues a final frame and waits briefly for it to actually leave, so the
         * guest learns why instead of seeing a bare disconnect.
         */
        private void sendLast(int type, byte[] payload) {
            outbox.offer(Protocol.encode(type, payload));
            // The CLOSE marker makes the sender stop after writing the final frame. If the sender
            // is stuck, the wait times out and the close below still happens.
            outbox.offer(CLOSE);
            try {
                flushed.await(END_FLUSH_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Closing the socket unblocks the reader thread, which then runs its cleanup.
            closeQuietly(socket);
        }

        /**
         * A pong is not dropped on a full queue; it waits briefly for room
         * instead, and a guest that never makes room is treated as stalled.
         */
        private void pong(byte[] payload) throws IOException {
            byte[] frame = Protocol.encode(Protocol.PONG, payload);
            boolean queued;
            try {
                queued = outbox.offer(frame, IDLE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("连接线程被中断");
            }
            if (!queued) {
                stalled();
                // The message is the endReason that stalled() just set.
                throw new IOException(endReason);
            }
        }

        /**
         * Last resort for a guest that connected but does not read: the socket is
         * closed so the sender and the reader unblock and the broadcast slot is
         * freed. No ERROR is written, since it could only queue behind the write
         * that is already stuck.
         */
        private void stalled() {
            // Keeps an earlier reason, such as one set by end().
            if (endReason == null) {
                endReason = "对方 " + (WRITE_STALL_MS / 1_000) + " 秒没读数据，断开";
            }
            closeQuietly(socket);
        }

        private void startSender() {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (;;) {
                            byte[] frame = outbox.take();
                            // CLOSE is compared by reference, so only the shared marker array
                            // stops the sender.
                            if (frame == CLOSE) {
                                return;
                            }
                            // Non-zero while a write is in progress; the | 1 keeps it non-zero.
                            writingSince = System.nanoTime() | 1L;
                            out.write(frame);
                            out.flush();
                            // Zero means no write is in progress, so sendStatus sees no stall.
                            writingSince = 0;
                        }
                    } catch (IOException | InterruptedException ignored) {
                        // the connection is closing; cleanup below
                    } finally {
                        // Counting down on every exit path releases sendLast's wait early, even
                        // after a write error.
                        flushed.countDown();
                        closeQuietly(socket);
                    }
                }
            }, "ZalreVex-VoiceBridge-Send-" + id);
            thread.setDaemon(true);
            sender = thread;
            thread.start();
        }

        private String displayName() {
            return name.isEmpty() ? "未署名的发送端" : "「" + name + "」";
        }
    }

    /**
     * The end-of-output marker placed in the outbox by sendLast.
     */
    private static final byte[] CLOSE = new byte[0];

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
