/*
 * Runs a loopback TCP control endpoint. apply() supplies the configuration and tick() does the
 * periodic work: retrying a failed bind and pushing STATUS. Both share the listening state with
 * close() under the object's monitor. Each bound socket gets an Acceptor thread that starts one
 * Connection per accepted socket, capped by the open counter. A Connection's reader thread runs
 * the HELLO handshake, claims the single active slot, waits for the main thread to queue WELCOME,
 * then loops over incoming frames. Every outgoing frame goes through the connection's bounded
 * outbox to its own sender thread, and ready decides which frames may enter.
 */
package zalrevex.companion.net;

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

import org.slf4j.Logger;

/**
 * 伙伴连接的 TCP 控制端口，只监听 127.0.0.1。
 *
 * <h2>线程模型</h2>
 * <ul>
 *   <li>监听线程只接 socket；每条连接有自己的读线程和发送线程，
 *       所有帧都经发送队列由发送线程写出。</li>
 *   <li>收到的 REQUEST 交给宿主的 {@link Handler}；发送队列满了或一帧写超过 5 秒就关连接。</li>
 *   <li>{@link #tick()} 每次给当前连接推一帧 STATUS。</li>
 * </ul>
 *
 * <h2>连接状态机</h2>
 * <pre>
 *   监听 ──connect──▶ HELLO 等待中 ──HELLO 对且无连接中──▶ 活跃 ──断开/关闭──▶ 已结束
 *                        │                                    │
 *                        └── 错了/已满 → ERROR，断开          └── 心跳 10 秒没东西 → 超时结束
 * </pre>
 * 同一时间只接受一个控制连接；后来的只拿到一个 ERROR 帧。
 */
public final class ControlServer {

    // ── 协议与上限 ──
    static final int HANDSHAKE_TIMEOUT_MS = 5_000;
    /**
     * Read timeout after a successful handshake; any incoming frame restarts it, and half of it (5
     * 000 ms) is how long pong() waits for outbox room.
     */
    static final int IDLE_TIMEOUT_MS = 10_000;
    /**
     * Counts every accepted socket still open, including ones still handshaking or being refused,
     * not only the controlling connection.
     */
    static final int MAX_SOCKETS = 4;
    /** bind 失败后的退避：每 10 秒重试一次。 */
    static final long BIND_RETRY_MS = 10_000;
    /** 发送队列深度（另留两格给终帧和收尾哨兵）。 */
    static final int OUTBOX_FRAMES = 1024;
    /** 发送线程写同一帧超过这个，就被当成对方不读数据。 */
    static final long WRITE_STALL_MS = 5_000;
    /** ERROR/END 最多等这么久让发送线程冲完，然后关。 */
    static final long END_FLUSH_MS = 500;
    /** 令牌不对时回错误前先停这一会儿。 */
    static final long BAD_TOKEN_DELAY_MS = 300;
    /** 等主线程生成 WELCOME 的上限。 */
    static final long WELCOME_WAIT_MS = 4_000;

    /**
     * Called from several threads: statusJson on whatever thread calls tick(), welcomeJson inside
     * the task handed over through onMainThread.
     */
    private final Handler handler;
    private final Logger log;

    /**
     * Guarded by this object's monitor together with boundPort, wantedPort, nextBindAttempt,
     * bindFailures and closed; null whenever nothing is bound.
     */
    private ServerSocket server;
    private int boundPort = -1;
    /** 要监听的端口（-1 = 端口应关闭）；由 apply() 设置，tick() 据此重试 bind。 */
    private int wantedPort = -1;
    /** 下一次允许重试 bind 的时刻（毫秒）。 */
    private long nextBindAttempt;
    /** 连续 bind 失败的次数，用于日志去重。 */
    private int bindFailures;
    /**
     * Volatile because connection threads read it during HELLO while apply() may replace it; a
     * change only affects later handshakes.
     */
    private volatile String token = "";
    /**
     * Cleared by closeServer() before the socket closes, so a handshake still running on a
     * connection thread refuses the client instead of taking the slot.
     */
    private volatile boolean accepting;
    private boolean closed;

    /** 当前唯一的控制连接。 */
    private final AtomicReference<Connection> active = new AtomicReference<>();
    /** 已接受且尚未结束的 socket 数；超过 MAX_SOCKETS 的新连接立刻关闭。 */
    private final AtomicInteger open = new AtomicInteger();
    private final AtomicInteger counter = new AtomicInteger();

    public ControlServer(Handler handler, Logger log) {
        this.handler = handler;
        this.log = log;
    }

    // ── 生命周期 ──

    /** 应用一份配置快照；配置有问题就不打开端口。 */
    public synchronized void apply(CompanionConfig cfg) {
        // After close() every snapshot is ignored, so a closed instance never reopens.
        if (closed) return;
        // Stored even when the port stays shut, so it is current whenever a later snapshot enables
        // the port.
        token = cfg.token;
        if (!cfg.enabled || cfg.portProblem != null) {
            if (cfg.enabled) {
                log.warn("伙伴配置有问题，控制端口不打开：{}", cfg.portProblem);
            }
            // wantedPort -1 also stops tick() from retrying a bind.
            wantedPort = -1;
            if (server != null) {
                closeServer();
                log.info("伙伴控制端口已关闭（{}）",
                        cfg.enabled ? "配置有问题" : "配置里 enabled=false");
            }
            Connection c = active.get();
            if (c != null) {
                // end() sends END and can block this synchronized call for up to END_FLUSH_MS
                // while the sender drains.
                c.end("伙伴控制端口已在配置里关闭");
            }
            return;
        }
        wantedPort = cfg.port;
        // 端口没变且已经在监听，什么都不用做。
        if (server != null && boundPort == cfg.port) {
            // The listener and any live connection are kept; only the new token applies, and only
            // to later handshakes.
            return;
        }
        // 端口改了：关了旧的，活着的连接一起掐（它连在一个没人听了的端口上），然后往下走到 bind。
        if (server != null) {
            closeServer();
            Connection c = active.get();
            if (c != null) {
                c.end("端口改了，请重新连接");
            }
        }
        // Reset the backoff so the new port is tried right now and its first failure is logged.
        nextBindAttempt = 0;
        bindFailures = 0;
        tryBind();
    }

    /** 心跳：到时间就重试之前失败的 bind，并给当前连接推一帧 STATUS。 */
    public void tick() {
        synchronized (this) {
            if (closed) return;
            // Only a bind that failed earlier is retried, and not before nextBindAttempt;
            // wantedPort > 0 excludes the shut state -1.
            if (server == null && wantedPort > 0 && System.currentTimeMillis() >= nextBindAttempt) {
                tryBind();
            }
        }
        // The STATUS push runs outside the monitor, so a slow statusJson never holds up apply() or
        // close().
        Connection c = active.get();
        // stalled() also closes a connection whose sender has been stuck in one write too long,
        // and STATUS is then skipped.
        if (c == null || !c.ready || c.stalled()) return;
        try {
            // send() only queues STATUS, and a full outbox closes the connection.
            c.send(Protocol.STATUS, Protocol.utf8(handler.statusJson()));
        } catch (RuntimeException e) {
            // A failing statusJson loses just this STATUS; the connection stays.
            log.warn("生成 STATUS 失败：{}", e.toString());
        }
    }

    /** 停摆：关监听、掐连接。 */
    public synchronized void close(String reason) {
        // closed stops apply() and tick() from reopening, and wantedPort -1 stops any retry.
        closed = true;
        wantedPort = -1;
        closeServer();
        Connection c = active.get();
        if (c != null) {
            c.end(reason);
        }
    }

    /** 给当前控制连接推一帧事件；没有就绪的连接就不发。 */
    public void event(String json) {
        Connection c = active.get();
        if (c != null && c.ready) {
            // EVENT frames are dropped, not queued, while no connection has finished its
            // handshake.
            c.send(Protocol.EVENT, Protocol.utf8(json));
        }
    }

    /** 是否有已握手的控制连接。 */
    public boolean connected() {
        Connection c = active.get();
        return c != null && c.ready;
    }

    /** 当前监听的端口；-1 = 没在听的。 */
    public synchronized int boundPort() {
        return boundPort;
    }

    /**
     * Callers hold the monitor (apply() and tick() do). On success it starts an Acceptor for the
     * new socket; on failure it schedules the next try.
     */
    private void tryBind() {
        // 只监听环回地址。
        int port = wantedPort;
        try {
            ServerSocket s = new ServerSocket();
            try {
                // 4 只是 accept 队列长度，不是连接数。
                s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 4);
            } catch (IOException e) {
                // Close the unbound socket so a failed bind does not leave it open before the
                // exception reaches the retry branch.
                s.close();
                throw e;
            }
            // Fields change only after bind succeeds, so server stays null and tick() keeps
            // retrying while binding fails.
            server = s;
            boundPort = port;
            accepting = true;
            // Each Acceptor holds its own socket, so one from an earlier bind ends when that
            // socket closes, independent of any newer listener.
            Thread t = new Thread(new Acceptor(s), "ZalreVex-Companion-Accept");
            t.setDaemon(true);
            t.start();
            log.info("伙伴控制端口已打开：127.0.0.1:{}（只接受本机连接，同一时间只接受一个控制连接）{}",
                    port,
                    bindFailures > 0 ? "，之前失败了 " + bindFailures + " 次" : "");
            bindFailures = 0;
        } catch (IOException e) {
            nextBindAttempt = System.currentTimeMillis() + BIND_RETRY_MS;
            // 首次失败记一条，之后每 30 次失败才再记一条，避免刷屏。失败计数在成功 bind 处重置。
            if (bindFailures++ % 30 == 0) {
                log.warn("打不开伙伴控制端口 127.0.0.1:{}（{}），每 {} 秒重试一次。端口可能被别的程序占用了，一直失败的话请换一个端口。",
                        port, e.getMessage(), BIND_RETRY_MS / 1000);
            }
        }
    }

    private void closeServer() {
        // accepting falls before the close, so handshakes racing the shutdown refuse the client;
        // closing the socket makes the blocked accept() throw and its Acceptor return.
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

    // ── 宿主接口 ──

    /** 宿主实现：处理请求、生成 WELCOME/STATUS 正文，并把任务排到服务器主线程。 */
    public interface Handler {
        /** 收到一条 REQUEST 正文，在这条连接的读线程上调用。 */
        void onRequest(String json, Connection conn);

        /** 按协商好的协议版本生成 WELCOME 的 JSON 正文。 */
        String welcomeJson(int protocolVersion);

        /** STATUS 的 JSON 正文，由 tick() 调用。 */
        String statusJson();

        /** 把一个任务排到服务器主线程执行。 */
        void onMainThread(Runnable task);
    }

    // ── 监听 ──

    /** 只负责接连接，不做 socket 收发。 */
    private final class Acceptor implements Runnable {
        private final ServerSocket socket;

        Acceptor(ServerSocket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            // Runs until its own socket closes; it never looks at the server field.
            while (!socket.isClosed()) {
                Socket s;
                try {
                    s = socket.accept();
                } catch (IOException e) {
                    // An exception after close is the normal way out of accept(); any other
                    // failure is logged, drops this listener so tick() binds again after
                    // BIND_RETRY_MS, and also ends this thread.
                    if (!socket.isClosed()) {
                        log.error("接受连接时出错", e);
                        synchronized (ControlServer.this) {
                            if (server == socket) {
                                closeServer();
                                nextBindAttempt = System.currentTimeMillis() + BIND_RETRY_MS;
                            }
                        }
                    }
                    return;
                }
                // Increment first, then compare: with four sockets open a fifth sees 5, undoes the
                // increment and is closed without any frame.
                int n = open.incrementAndGet();
                if (n > MAX_SOCKETS) {
                    open.decrementAndGet();
                    closeQuietly(s);
                    continue;
                }
                // The Connection's finally block owns the matching decrement of open.
                Connection c = new Connection(s, counter.incrementAndGet());
                Thread t = new Thread(c, "ZalreVex-Companion-Conn-" + c.id);
                t.setDaemon(true);
                t.start();
            }
        }
    }

    // ── 一条连接 ──

    public final class Connection implements Runnable {
        final Socket socket;
        final int id;
        /**
         * Set by run() before startSender(), and written only by the sender thread.
         */
        private OutputStream out;
        /** HELLO 自报的名字。 */
        private String client = "";
        /** 握手过了、能收发正常帧了。 */
        volatile boolean ready;
        /** 是不是抢到控制槽位的那条。 */
        private volatile boolean controlling;
        /** 结束原因；第一个写入的赢。 */
        private volatile String endReason;
        /**
         * Touched only by the reader thread, so it needs no volatile.
         */
        private boolean warnedUnknown;

        /**
         * Holds up to OUTBOX_FRAMES + 2 = 1026 entries; only pong() ever waits for room, and the
         * CLOSE sentinel also takes a slot.
         */
        private final BlockingQueue<byte[]> outbox = new ArrayBlockingQueue<>(OUTBOX_FRAMES + 2);
        /**
         * Counted down once, when the sender thread stops for any reason; sendLast() waits on it.
         */
        private final CountDownLatch flushed = new CountDownLatch(1);
        /**
         * Kept so the reader's finally block can interrupt a sender blocked in take().
         */
        private volatile Thread sender;
        /** 发送线程正在写一帧时的起写时刻；0 = 没在写。 */
        private volatile long writingSince;

        Connection(Socket socket, int id) {
            this.socket = socket;
            this.id = id;
        }

        public String client() {
            return client;
        }

        /** 把一帧 RESPONSE 压进发送队列。 */
        public void response(String json) {
            // RESPONSE is queued only while ready, so a response after the connection ended is
            // silently dropped.
            send(Protocol.RESPONSE, Protocol.utf8(json));
        }

        // ── 读写 ──

        @Override
        public void run() {
            // Default for a clean end; each catch overrides it, and it is logged only if this
            // connection held the control slot.
            String reason = "对方关闭了连接";
            try {
                // Handshake reads must finish within 5 000 ms; the idle timeout is set only after
                // a successful handshake.
                socket.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
                socket.setTcpNoDelay(true);
                InputStream in = new BufferedInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                // The sender starts before the handshake so error frames sent while refusing a
                // client actually get written.
                startSender();

                if (!handshake(in)) {
                    return;
                }

                socket.setSoTimeout(IDLE_TIMEOUT_MS);
                reason = readLoop(in);
            } catch (SocketTimeoutException e) {
                // A timeout after winning the slot sends END with the reason; before that the
                // socket is just closed.
                if (controlling) {
                    reason = "心跳超时（" + (IDLE_TIMEOUT_MS / 1000) + " 秒没收到任何帧）";
                    end(reason);
                } else {
                    reason = "握手超时";
                }
            } catch (Protocol.ProtocolException e) {
                reason = "协议错误：" + e.getMessage();
                // A malformed frame gets an E_PROTOCOL error frame before the socket closes.
                sendLast(Protocol.ERROR, Protocol.error(Protocol.E_PROTOCOL, e.getMessage()));
            } catch (IOException e) {
                // When this side closed the socket itself (full queue, stall, end()), the recorded
                // endReason replaces the exception text.
                reason = endReason != null ? endReason : "连接断开（" + e.getMessage() + "）";
            } catch (Throwable t) {
                reason = "内部错误：" + t;
                log.error("处理控制连接时出错", t);
            } finally {
                // Closing the socket makes a pending write fail; the interrupt frees a sender
                // waiting in take().
                closeQuietly(socket);
                Thread t = sender;
                if (t != null) {
                    t.interrupt();
                }
                open.decrementAndGet();
                if (controlling) {
                    // ready 先落，再让出槽位。
                    ready = false;
                    // With ready already false, a thread that read active just before this CAS can
                    // no longer queue normal frames; the CAS leaves a slot held by another
                    // connection untouched.
                    active.compareAndSet(this, null);
                    log.info("控制连接已断开：{}，原因：{}", displayName(), reason);
                }
            }
        }

        /** HELLO → WELCOME。返回 false 表示握手没成功，连接该收尾。 */
        private boolean handshake(InputStream in) throws IOException {
            // null means the peer closed before sending anything, so no error frame is sent.
            Protocol.Frame hello = Protocol.read(in);
            if (hello == null) {
                return false;
            }
            // Any first frame other than HELLO gets E_PROTOCOL.
            if (hello.type != Protocol.HELLO) {
                sendLast(Protocol.ERROR, Protocol.error(Protocol.E_PROTOCOL, "第一帧必须是 HELLO"));
                return false;
            }

            // HELLO 正文：2 字节版本、1 字节令牌长度、令牌、客户端名字。
            byte[] p = hello.payload;
            // The second check uses the token length byte: a length of 5 needs at least 8 bytes.
            // All bytes after the token form the client name, possibly none.
            if (p.length < 3 || p.length < 3 + (p[2] & 0xff)) {
                sendLast(Protocol.ERROR, Protocol.error(Protocol.E_PROTOCOL, "HELLO 的格式不对"));
                return false;
            }
            int version = Protocol.u16(p, 0);
            int tokenLength = p[2] & 0xff;
            byte[] presented = new byte[tokenLength];
            System.arraycopy(p, 3, presented, 0, tokenLength);
            // Decoded and trimmed before any validation, so refusal logs can show the name.
            client = new String(p, 3 + tokenLength, p.length - 3 - tokenLength, StandardCharsets.UTF_8).trim();

            // Only version 1 is offered: a client sending 3 is agreed at 1, one sending 0 is
            // refused with E_VERSION.
            int agreed = Math.min(version, Protocol.VERSION);
            if (agreed < Protocol.MIN_VERSION) {
                sendLast(Protocol.ERROR, Protocol.error(Protocol.E_VERSION,
                        "协议版本不支持：收到 " + version + "，模组支持 " + Protocol.MIN_VERSION + "–" + Protocol.VERSION));
                log.warn("拒绝控制连接 #{}（{}）：协议版本 {} 不支持", id, displayName(), version);
                return false;
            }

            // The volatile is read once, so the emptiness check and the comparison see the same
            // token. MessageDigest.isEqual compares the whole byte arrays.
            String expected = token;
            if (expected.isEmpty()
                    || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), presented)) {
                // 停一下再回错误。
                sleepQuietly(BAD_TOKEN_DELAY_MS);
                sendLast(Protocol.ERROR, Protocol.error(Protocol.E_BAD_TOKEN, "令牌不对"));
                log.warn("拒绝控制连接 #{}（{}）：令牌不对", id, displayName());
                return false;
            }

            // 端口已在关闭：不再接新的控制连接。
            if (!accepting) {
                sendLast(Protocol.ERROR, Protocol.error(Protocol.E_DISABLED, "伙伴控制端口正在关闭"));
                return false;
            }

            // 抢槽位。
            if (!active.compareAndSet(null, this)) {
                // other may already be null if the holder ended between the failed CAS and this
                // read, hence the fallback name.
                Connection other = active.get();
                sendLast(Protocol.ERROR, Protocol.error(Protocol.E_BUSY,
                        "已经有一个控制连接：" + (other != null ? other.displayName() : "未知")
                                + "，请等它结束"));
                log.warn("拒绝控制连接 #{}（{}）：已经有一个控制连接", id, displayName());
                return false;
            }
            // 上面查过之后端口才关的话，关的那边看不到这条连接：让出槽位，照样拒绝。
            if (!accepting) {
                active.compareAndSet(this, null);
                sendLast(Protocol.ERROR, Protocol.error(Protocol.E_DISABLED, "伙伴控制端口正在关闭"));
                return false;
            }
            // Set right after winning the slot, so every later exit, exceptions included, releases
            // the slot in run()'s finally.
            controlling = true;
            // WELCOME 在服务器主线程上生成，这里限时等它。
            WelcomeTask w = new WelcomeTask(agreed);
            // This reader thread blocks up to WELCOME_WAIT_MS = 4 000 ms while the host's main
            // thread runs the task.
            handler.onMainThread(w);
            boolean done;
            try {
                done = w.await(WELCOME_WAIT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Restore the interrupt flag and turn it into an IOException so run() treats it as
                // a lost connection.
                throw new IOException("连接线程被中断");
            }
            if (!done) {
                // 主线程没按时生成 WELCOME：放弃，并让出槽位。
                log.warn("拒绝控制连接 #{}（{}）：服务器主线程 {} 秒没空生成 WELCOME（服务器卡住了或者正在关闭）",
                        id, displayName(), WELCOME_WAIT_MS / 1000);
                sendLast(Protocol.ERROR, Protocol.error(Protocol.E_DISABLED,
                        "服务器主线程 " + (WELCOME_WAIT_MS / 1000) + " 秒没空（服务器卡住了或者正在关闭），请稍后再连"));
                // Clearing controlling stops run()'s finally from logging a disconnect for a
                // connection that never became active.
                controlling = false;
                active.compareAndSet(this, null); // 槽位自己还，别给下个连接留个空壳。
                return false;
            }
            // queued is false when the outbox was full or encoding threw; the IOException lets
            // run() release the slot.
            if (!w.queued) {
                throw new IOException("发送队列满了");
            }
            log.info("控制连接已建立：{}（#{}，来自 {}，协议版本 {}）", displayName(), id,
                    socket.getRemoteSocketAddress(), agreed);
            return true;
        }

        /** 排到主线程生成 WELCOME 的一次性任务；和 {@link #await} 同锁，超时放弃后就不再入队。 */
        private final class WelcomeTask implements Runnable {
            private final int version;
            private boolean done;
            private boolean abandoned;
            boolean queued;

            WelcomeTask(int version) {
                this.version = version;
            }

            @Override
            public void run() {
                synchronized (this) {
                    if (abandoned) return;
                }
                // welcomeJson runs outside the lock; holding it here would keep a timed-out
                // await() from reacquiring the monitor and returning until the host call finished.
                String welcome;
                try {
                    welcome = handler.welcomeJson(version);
                } catch (RuntimeException e) {
                    log.error("生成 WELCOME 失败", e);
                    // A failing welcomeJson still completes the handshake with an empty JSON
                    // object.
                    welcome = "{}";
                }
                synchronized (this) {
                    try {
                        // Checked under the lock await() uses to set abandoned, so WELCOME is
                        // never queued after the reader has given up.
                        if (abandoned || socket.isClosed()) return; // 已放弃或已断开就不入队
                        queued = outbox.offer(Protocol.encode(Protocol.WELCOME,
                                Protocol.versionAnd(version, welcome)));
                        // ready turns true only once WELCOME is in the outbox, so every STATUS,
                        // event or response is queued behind it.
                        if (queued) ready = true;
                    } catch (RuntimeException e) {
                        log.error("发不出 WELCOME", e);
                    } finally {
                        // Set on every path, failure included, so await() wakes at once instead of
                        // running into its deadline.
                        done = true;
                        notifyAll();
                    }
                }
            }

            /** 等任务做完，最多等 {@code ms} 毫秒；超时就标记放弃并返回 false。 */
            synchronized boolean await(long ms) throws InterruptedException {
                // Loops to survive spurious wakeups, shortening each wait to the time left;
                // reaching the deadline marks the task abandoned under the same lock.
                long deadline = System.currentTimeMillis() + ms;
                while (!done) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        abandoned = true;
                        return false;
                    }
                    wait(left);
                }
                return true;
            }
        }

        /** 一直读帧，直到对方结束连接；返回结束原因。 */
        private String readLoop(InputStream in) throws IOException {
            while (true) {
                Protocol.Frame f = Protocol.read(in);
                if (f == null) {
                    // End of stream: a reason this side already recorded takes precedence.
                    return endReason != null ? endReason : "对方关闭了连接";
                }
                switch (f.type) {
                    case Protocol.REQUEST:
                        // onRequest runs on this reader thread, so a slow handler delays reading
                        // later frames from the same client.
                        handler.onRequest(f.text(), this);
                        break;
                    case Protocol.PING:
                        // PING frames are echoed back with the same payload.
                        pong(f.payload);
                        break;
                    case Protocol.END: {
                        // END ends the loop normally; its trimmed text, if any, becomes part
                        // of the reason.
                        String why = f.text().trim();
                        return "ZalreVex 结束了连接"
                                + (why.isEmpty() ? "" : "（" + why + "）");
                    }
                    default:
                        // Unknown types are ignored, so the connection survives them.
                        if (!warnedUnknown) {
                            warnedUnknown = true;
                            // 不认识的帧类型只警告一次
                            log.warn("控制连接发来了不认识的帧类型 0x{}，已忽略",
                                    Integer.toHexString(f.type));
                        }
                }
            }
        }

        // ── 发送 ──

        /** 压一帧进发送队列。不阻塞；满了就断开。 */
        void send(int type, byte[] payload) {
            // Before the handshake completes and after sendLast(), only ERROR frames get
            // through.
            if (!ready && type != Protocol.ERROR) {
                return; // 握手没过，除了错误帧别的都不发
            }
            byte[] frame;
            try {
                frame = Protocol.encode(type, payload);
            } catch (IllegalArgumentException e) {
                log.warn("要发的帧太长（{} 字节），丢掉", payload.length);
                return;
            }
            // offer never blocks, so tick() and host threads are never held up by a slow client.
            if (!outbox.offer(frame)) {
                // 队列满了就当对方不读数据，关。
                if (endReason == null) {
                    endReason = "发送队列满了（对方一直不读数据），断开";
                    log.warn("控制连接 {} 的发送队列满了（对方一直不读数据？），断开", displayName());
                }
                // The reader's next read then fails, and run() reports the recorded endReason.
                closeQuietly(socket);
            }
        }

        /** 记下结束原因，发 END 后关闭。 */
        void end(String reason) {
            // The first reason wins, whether it came from end(), send(), pong() or stalled().
            if (endReason == null) {
                endReason = reason;
            }
            // sendLast() blocks the caller up to END_FLUSH_MS.
            sendLast(Protocol.END, Protocol.utf8(reason));
        }

        /** 压帧 → 压哨兵 → 等发送线程冲完（有上限）→ 关。 */
        private void sendLast(int type, byte[] payload) {
            // ready falls first so no normal frame is queued behind the final one.
            ready = false;
            // Either offer can fail on a full queue; the wait then simply runs out after 500 ms
            // and the socket is closed regardless.
            outbox.offer(Protocol.encode(type, payload));
            outbox.offer(CLOSE);
            try {
                flushed.await(END_FLUSH_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            closeQuietly(socket);
        }

        /** PONG 也走发送队列；5 秒压不进去就断开。 */
        private void pong(byte[] echo) throws IOException {
            boolean queued;
            try {
                // Unlike send(), this waits up to IDLE_TIMEOUT_MS / 2 = 5 000 ms for room,
                // blocking the reader thread meanwhile.
                queued = outbox.offer(Protocol.encode(Protocol.PONG, echo),
                        IDLE_TIMEOUT_MS / 2, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("连接线程被中断");
            }
            if (!queued) {
                if (endReason == null) endReason = "对方 5 秒没读数据，断开";
                closeQuietly(socket);
                // Throwing ends readLoop; run() reports endReason through its IOException branch.
                throw new IOException(endReason);
            }
        }

        /** 发送线程写一帧超过 {@code WRITE_STALL_MS} 就当对方不读了：关闭 socket 并返回 true。 */
        boolean stalled() {
            long since = writingSince;
            // Only nanoTime differences are compared; the threshold is 5 000 ms = 5 000 000 000
            // ns, and a stall is noticed only when tick() calls this.
            if (since != 0 && System.nanoTime() - since > TimeUnit.MILLISECONDS.toNanos(WRITE_STALL_MS)) {
                if (endReason == null) {
                    endReason = "对方 " + (WRITE_STALL_MS / 1000) + " 秒没读数据，断开";
                    log.warn("控制连接 {}：{}", displayName(), endReason);
                }
                closeQuietly(socket);
                return true;
            }
            return false;
        }

        /**
         * Starts the only thread that writes to out, draining the outbox in order until it takes
         * CLOSE or a write fails.
         */
        private void startSender() {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            byte[] f = outbox.take();
                            // Compared by reference, so only the CLOSE instance itself stops the
                            // loop, never an empty frame.
                            if (f == CLOSE) {
                                break;
                            }
                            writingSince = System.nanoTime() | 1; // 0 = 没在写，所以避开
                            out.write(f);
                            out.flush();
                            writingSince = 0;
                        }
                    } catch (IOException | InterruptedException e) {
                        // 对方没了或被中断：收尾交给 finally。
                    } finally {
                        // Releases any sendLast() waiter and closes the socket, which also ends
                        // the reader's blocking read.
                        flushed.countDown();
                        closeQuietly(socket);
                    }
                }
            }, "ZalreVex-Companion-Send-" + id);
            t.setDaemon(true);
            sender = t;
            t.start();
        }

        /** 日志和错误信息用的显示名。 */
        String displayName() {
            return client.isEmpty() ? "未署名的客户端" : "「" + client + "」";
        }
    }

    /** 发送线程的收尾哨兵。 */
    private static final byte[] CLOSE = new byte[0];

    static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set, so a later wait or take on this thread sees it.
            Thread.currentThread().interrupt();
        }
    }
}
