/*
 * Keeps the companion's settings in step with a config file and drives the control server's
 * periodic work. start() loads the file once on the caller's thread, writing a template if the
 * file is absent and falling back to a disabled config if nothing can be read. It applies that
 * config, then starts a daemon thread that rereads the file every INTERVAL_MS and calls
 * control.tick() each round. A reread is applied only when its raw bytes differ from the last
 * bytes taken in, and only once a second read SETTLE_MS later matches the first. Each applied
 * config goes to the control server first and then to the listener.
 */
package zalrevex.companion.net;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;

import org.slf4j.Logger;

/**
 * 小伙伴的定时检查员：每隔一阵子把配置文件重新读一遍，原文有变化就把新的设置交给
 * 控制服务器应用，并通知监听方；每一轮还会调用一次控制服务器的 {@code tick()}。
 */
public final class Housekeeper {

    /** 配置文件的检查间隔。 */
    public static final long INTERVAL_MS = 2000L;

    /** 观察到文件变化后，等上这么一小会儿再读一次确认写完。 */
    public static final long SETTLE_MS = 150L;

    /** 配置生效后收到通知的一方。 */
    public interface Listener {
        /**
         * firstTime is true only for the call made from start(); every later call comes from the
         * background thread.
         */
        void onConfig(CompanionConfig config, boolean firstTime);
    }

    private final Path file;
    private final ControlServer control;
    private final Listener listener;
    private final Logger log;

    /** 上次生效的配置原文——只比原文，不查时间戳/大小。 */
    private byte[] applied;
    /**
     * Set once a missing file has been logged during a reread, so the warning is not repeated
     * every round; cleared as soon as a read succeeds.
     */
    private boolean warnedMissing;
    /**
     * Message of the last logged read failure, so readError logs a given message only once; reset
     * to null after any successful read.
     */
    private String lastReadError;
    /**
     * Volatile because stop() writes it from another thread while loop(), load() and readError()
     * check it between steps.
     */
    private volatile boolean stopped;
    private Thread thread;

    public Housekeeper(Path file, ControlServer control, Listener listener, Logger log) {
        this.file = file;
        this.control = control;
        this.listener = listener;
        this.log = log;
    }

    /** 启动先读配置生效；读不到就当没开。 */
    public synchronized void start() {
        CompanionConfig cfg = load(true);
        if (cfg == null) {
            cfg = CompanionConfig.disabled();
        }
        apply(cfg, true);

        Thread t = new Thread(this::loop, "ZalreVex-Companion-Housekeeping");
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    /** 停掉定时检查：先置停止标记，再打断睡眠并等线程结束。 */
    public void stop() {
        stopped = true;
        Thread t;
        synchronized (this) {
            t = thread;
        }
        // Skips interrupt and join when stop() runs on the housekeeping thread itself, for example
        // from a listener callback; joining there would just wait out the whole timeout.
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            try {
                t.join(2000L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void loop() {
        while (!stopped) {
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException wake) {
                // An interrupt during the sleep ends the thread, which is how stop() wakes it at
                // once instead of waiting up to two seconds.
                return;
            }
            if (stopped) {
                return;
            }
            // Any failure in a round, including one thrown by control.tick() or the listener, is
            // logged, and the loop goes on to the next round.
            try {
                CompanionConfig cfg = load(false);
                if (cfg != null && !stopped) {
                    apply(cfg, false);
                }
                if (!stopped) {
                    control.tick();
                }
            } catch (Throwable t) {
                log.error("伙伴模组的定时检查出错", t);
            }
        }
    }

    private void apply(CompanionConfig cfg, boolean first) {
        if (first) {
            log.info("伙伴配置：{}（{}）", cfg.describe(), file);
        } else {
            log.info("伙伴配置文件已重新读取：{}", cfg.describe());
        }
        for (String p : cfg.problems) {
            log.warn("伙伴配置没生效的条目：{}", p);
        }
        // The listener is called only after control.apply(cfg) has returned.
        control.apply(cfg);

        listener.onConfig(cfg, first);
    }

    // ───────────────────── 读取判定 ─────────────────────

    /**
     * @return 需要处理时返回新配置；原文没变、文件在替换中、读不出来时返回 {@code null}
     */
    private CompanionConfig load(boolean first) {
        byte[] bytes;
        try {
            bytes = CompanionConfig.read(file);
        } catch (IOException e) {
            readError(e);
            return null;
        }
        // A null from read means the file is absent; the first load writes a template and reads it
        // back, while a reread keeps the current settings.
        if (bytes == null) {
            if (first) {
                try {
                    CompanionConfig.writeTemplate(file);
                    log.info("没找到伙伴配置文件，已生成模板：{}（控制端口默认关闭；从 ZalreVex 开服时会自动写好）", file);
                    bytes = CompanionConfig.read(file);
                } catch (IOException e) {
                    log.error("生成伙伴配置文件失败：" + file, e);
                }
            } else if (!warnedMissing) {
                warnedMissing = true;
                log.warn("伙伴配置文件不见了：{}，继续用之前的设置", file);
            }
            if (bytes == null) {
                return null;
            }
        }
        warnedMissing = false;
        lastReadError = null;

        // Identical bytes mean nothing to do; applied stays null until the first successful read,
        // so the first load always goes on.
        if (applied != null && Arrays.equals(bytes, applied)) {
            return null;
        }
        if (!first) {
            // 等一小会儿再读一次；两次原文对不上就是仍在写入，下一轮再说。
            try {
                Thread.sleep(SETTLE_MS);
                byte[] again = CompanionConfig.read(file);
                if (again == null || !Arrays.equals(again, bytes)) {
                    return null;
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return null;
            } catch (IOException e) {
                readError(e);
                return null;
            }
        }
        // applied is recorded before parsing, so a file that fails to parse is logged once and not
        // retried until its bytes change.
        applied = bytes;
        try {
            return CompanionConfig.parse(bytes);
        } catch (IOException | RuntimeException e) {
            log.error("读取伙伴配置文件失败：" + file + "，继续用之前的设置", e);
            return null;
        }
    }

    /** 同一串报错只刷屏一次；换了原因再说一次。 */
    private void readError(IOException e) {
        if (stopped) {
            return;
        }
        // String.valueOf turns a null message into the text "null", so errors without a message
        // compare equal to one another.
        String msg = String.valueOf(e.getMessage());
        if (!msg.equals(lastReadError)) {
            lastReadError = msg;
            log.error("读取伙伴配置文件失败：" + file + "，继续用之前的设置", e);
        }
    }
}
