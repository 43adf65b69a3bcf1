/*
 * Wires the voice chat server API to an audio engine and a local control server, and keeps both in
 * step with a config file. start() registers a volume category, opens the listener roster and
 * creates an Opus encoder, which stays null if creation fails. It then loads the config, builds
 * AudioEngine and ControlServer around the encoder and listeners, applies the config and launches
 * a daemon housekeeping thread. Every 2 s that thread reapplies the config if the file's bytes
 * changed, calls control.tick(), and on every 15th run logs and resets the engine's counters. The
 * volatile closed flag, set first by shutdown, ends that loop and turns connect/disconnect
 * forwarding into no-ops.
 */
package zalrevex.voicebridge;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.VolumeCategory;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

/**
 * 把所有零件拼起来的总管：注册音量分类、开监听、定时热加载配置、维护音频管线和控制通道。
 *
 * 定时器每 {@value #HOUSEKEEPING_MS}ms 干三件事：
 *
 * <ol>
 *   <li>热加载配置文件。</li>
 *   <li>控制通道的定时处理。</li>
 *   <li>每 30 秒落一行统计日志。</li>
 * </ol>
 */
final class VoiceBridge {

    static final String CATEGORY_NAME = "ZalreVex 音乐共享";
    static final String CATEGORY_DESCRIPTION =
            "ZalreVex 房主共享的音乐。拉到 0 只静音音乐，不影响别人说话。";

    /**
     * 15 runs at 2000 ms each make the stats window; logStats prints it as (2000/1000)*15 = 30
     * seconds.
     */
    private static final int HOUSEKEEPING_PER_STATS_LOG = 15; // 15 × 2s = 30s
    static final long HOUSEKEEPING_MS = 2000;
    /**
     * Pause between the two reads that loadConfig compares on a reload.
     */
    static final long SETTLE_MS = 150;

    private final VoicechatServerApi api;
    private final Listeners listeners;
    private final Path configPath;

    private OpusEncoder encoder;
    private AudioEngine engine;
    private ControlServer control;

    /** 最近一次采用的配置。 */
    private volatile BridgeConfig config = BridgeConfig.disabled();
    /** 上次加载的文件内容（按字节对比看是否变化）。 */
    private byte[] configBytes;
    /**
     * Cleared once the file reads again, so a later disappearance warns once more.
     */
    private boolean warnedMissingConfig;
    /**
     * Message of the last logged read error, cleared after a successful read so the same error is
     * logged again if it comes back.
     */
    private String lastReadError;
    private int housekeepingRuns;

    private Thread housekeeper;
    private volatile boolean closed;

    VoiceBridge(VoicechatServerApi api) {
        this.api = api;
        this.listeners = new Listeners(api);
        this.configPath = BridgeConfig.path();
    }

    /** 启动：注册音量分类、开监听、加载配置并启动音频引擎和定时线程。 */
    void start() {
        Log.info("语音服务器已启动，初始化音乐共享（推送方式：" + listeners.modeDescription() + "）");

        registerCategory();
        listeners.open();

        // 编码器：创建失败也不让服务器起不来，共享直接不可用
        try {
            encoder = api.createEncoder(OpusEncoderMode.AUDIO);
        } catch (Throwable t) {
            Log.error("创建 Opus 编码器失败，音乐共享不可用", t);
            encoder = null;
        }

        // The return value is ignored here; if the file is still missing after writing the
        // template, config stays BridgeConfig.disabled().
        loadConfig(true);
        engine = new AudioEngine(encoder, listeners);
        control = new ControlServer(engine, listeners);

        // Applied whether or not loading succeeded, because the engine and control server were
        // just built and need initial settings; this must come after both are constructed.
        applyConfig(config, true);
        engine.start();

        // A daemon thread does not keep the JVM alive if shutdown is never called.
        Thread h = new Thread(this::housekeepingLoop, "ZalreVex-VoiceBridge-Housekeeping");
        h.setDaemon(true);
        housekeeper = h;
        h.start();
    }

    /**
     * 关停：停掉定时线程、控制通道、音频引擎和监听；之后的连接/断开转发都会被忽略。
     */
    void shutdown(String reason) {
        // Set before the interrupt so the loop's checks after waking see it and exit.
        closed = true;
        Thread h = housekeeper;
        if (h != null) {
            h.interrupt();
            // shutdown may run on the housekeeping thread itself, and joining itself would only
            // block until the 2 s timeout.
            if (h != Thread.currentThread()) {
                try {
                    h.join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        if (control != null) control.close(reason);
        // The encoder was passed to the engine's constructor; it is closed directly here only when
        // start never got as far as building the engine.
        if (engine != null) engine.stop();
        else if (encoder != null) {
            try {
                encoder.close();
            } catch (Throwable ignored) {
            }
        }
        listeners.close();
        Log.info("音乐共享已停止（" + reason + "）");
    }

    /** 玩家语音连通，转给听众名册。 */
    void playerConnected(VoicechatConnection connection) {
        if (!closed) listeners.connected(connection);
    }

    /** 玩家语音断开，转给听众名册。 */
    void playerDisconnected(UUID playerUuid) {
        if (!closed) listeners.disconnected(playerUuid);
    }

    // ---- 音量分类 ----

    /**
     * 注册「ZalreVex 音乐共享」音量分类，玩家可单独调小或静音。
     * 注册失败不影响音乐共享主功能。
     */
    private void registerCategory() {
        try {
            VolumeCategory category = api.volumeCategoryBuilder()
                    .setId(Listeners.CATEGORY_ID)
                    .setName(CATEGORY_NAME)
                    .setDescription(CATEGORY_DESCRIPTION)
                    .setIcon(Icon.musicNote())
                    .build();
            api.registerVolumeCategory(category);
            Log.info("已注册音量分类「" + CATEGORY_NAME + "」（id=" + Listeners.CATEGORY_ID + "）："
                    + "玩家可以在 SVC 的音量调整界面里单独调小或静音");
        } catch (Throwable t) {
            Log.error("注册音量分类失败（音乐照样能推，只是玩家没法单独调音量）", t);
        }
    }

    // ---- 热加载与统计 ----

    /** 每 {@link #HOUSEKEEPING_MS}ms 一次：热加载配置、控制通道定时处理、顺手打统计日志。 */
    private void housekeepingLoop() {
        while (!closed) {
            try {
                Thread.sleep(HOUSEKEEPING_MS);
            } catch (InterruptedException e) {
                return; // shutdown 打断
            }
            // shutdown may have happened while sleeping without the interrupt landing inside
            // sleep.
            if (closed) return;
            try {
                housekeeping();
            } catch (Throwable t) {
                Log.error("定时检查出错", t);
            }
        }
    }

    private void housekeeping() {
        if (closed) return;
        // 配置变了就重新应用
        if (loadConfig(false)) {
            applyConfig(config, false);
        }
        // 控制通道的定时处理
        control.tick();
        // Pre-increment makes runs 15, 30, 45 and so on log, so one line every 30 s.
        if (++housekeepingRuns % HOUSEKEEPING_PER_STATS_LOG == 0) {
            logStats();
        }
    }

    /**
     * 读配置文件进来；配置变了就返回 true，等着应用。
     *
     * <p>按字节对比判断文件是否变化。
     *
     * <p>同一次改存可能读到半截内容，看到两次读到同样内容才算是稳了。
     */
    private boolean loadConfig(boolean first) {
        byte[] bytes;
        try {
            bytes = BridgeConfig.read(configPath);
        } catch (IOException e) {
            readError(e);
            return false;
        }
        if (bytes == null) { // 没这个文件
            if (first) {
                // 首次启动时生成模板
                try {
                    BridgeConfig.writeTemplate(configPath);
                    Log.info("没找到配置文件，已生成模板：" + configPath.toAbsolutePath()
                            + "（端口默认关闭；从 ZalreVex 开服时会自动写好，手动测试见模组说明）");
                    bytes = BridgeConfig.read(configPath);
                } catch (IOException e) {
                    Log.error("生成配置文件失败：" + configPath.toAbsolutePath(), e);
                }
            } else if (!warnedMissingConfig) {
                warnedMissingConfig = true;
                Log.warn("配置文件不见了：" + configPath.toAbsolutePath() + "，继续用之前的设置");
            }
            if (bytes == null) return first; // 首次启动仍读不到时按默认配置应用
        }
        // A successful read clears both the missing-file warning flag and the remembered error.
        warnedMissingConfig = false;
        lastReadError = null;

        // On the first load configBytes is null, so the bytes are always parsed.
        if (configBytes != null && Arrays.equals(bytes, configBytes)) return false;

        // Only reloads wait for a second read. For example, if a save is caught half written, the
        // two reads differ and false is returned; 2 s later both reads see the full file, match,
        // and it is parsed.
        if (!first) {
            // 隔一下再读，避开改存中间态
            try {
                Thread.sleep(SETTLE_MS);
                byte[] again = BridgeConfig.read(configPath);
                if (again == null || !Arrays.equals(again, bytes)) {
                    // 没稳定，改存中途，下一趟再来
                    return false;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            } catch (IOException e) {
                readError(e);
                return false;
            }
        }
        // Stored before parsing, so a file that fails to parse is not retried every 2 s; it is
        // only reparsed after its bytes change, and the previous config stays in use meanwhile.
        configBytes = bytes;
        try {
            config = BridgeConfig.parse(bytes);
            return true;
        } catch (IOException | RuntimeException e) {
            Log.error("读取配置文件失败：" + configPath.toAbsolutePath() + "，继续用之前的设置", e);
            return false;
        }
    }

    private void readError(IOException e) {
        if (closed) return;
        // String.valueOf turns a null message into "null", so the comparison below never throws.
        String msg = String.valueOf(e.getMessage());
        if (!msg.equals(lastReadError)) { // 同一错误只记一次
            lastReadError = msg;
            Log.error("读取配置文件失败：" + configPath.toAbsolutePath() + "，继续用之前的设置", e);
        }
    }

    private void applyConfig(BridgeConfig cfg, boolean first) {
        listeners.configure(cfg);
        // The old value is kept so the messages at the end report only real on/off changes.
        boolean selftestBefore = engine.selftest();
        engine.setSelftest(cfg.selftest);
        control.apply(cfg);
        if (first) {
            Log.info("配置：" + configPath.toAbsolutePath()
                    + "；端口 " + (cfg.enabled ? "127.0.0.1:" + cfg.port : "关闭")
                    + "；排除 " + cfg.describeExclusions()
                    + "；自测模式 " + (cfg.selftest ? "开" : "关")
                    + "；隔离群组也能听到 " + (cfg.bypassGroupIsolation ? "是" : "否")
                    + (listeners.canBypassIsolation ? "" : "（这个版本的 SVC 不支持此设置）"));
        } else {
            Log.info("配置文件已重新读取：端口 " + (cfg.enabled ? "127.0.0.1:" + cfg.port : "关闭")
                    + "；排除 " + cfg.describeExclusions()
                    + "；自测模式 " + (cfg.selftest ? "开" : "关")
                    + "；当前听众 " + listeners.count() + " 位");
        }
        if (cfg.selftest && !selftestBefore) {
            Log.info("自测模式已开启：没有广播连接时，会持续给所有装了 SVC 的玩家播放测试音（C 大调琶音）");
        } else if (!cfg.selftest && selftestBefore) {
            Log.info("自测模式已关闭");
        }
    }

    private void logStats() {
        AudioEngine.Counters c = engine.window;
        // getAndSet(0) reads and zeroes each counter in one step, so every log covers only the
        // window since the previous one. The counters are reset even when the line below is
        // skipped.
        long received = c.received.getAndSet(0);
        long played = c.played.getAndSet(0);
        long sent = c.sent.getAndSet(0);
        long bytes = c.bytes.getAndSet(0);
        long dropped = c.dropped.getAndSet(0);
        long underruns = c.underruns.getAndSet(0);

        // 没有收到也没有编码时不打统计行，免得空转时刷屏
        if (received == 0 && played == 0) return;

        Log.info("最近 "+(HOUSEKEEPING_MS/1000)*HOUSEKEEPING_PER_STATS_LOG + " 秒：收到 " + received
                + " 帧，编码 " + played + " 帧"
                + (played > 0 ? "（平均 " + (bytes / played) + " 字节/帧）" : "")
                + "，发出 " + sent + " 帧，当前听众 " + listeners.count() + " 位"
                + "，丢弃 " + dropped + "，欠载 " + underruns
                + (control.hasBroadcast() ? "" : "，当前没有广播连接")
                + (engine.selftest() ? "，自测模式开" : ""));
    }
}
