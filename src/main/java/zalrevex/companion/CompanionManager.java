/*
 * Runs the server's companion entities from JSON requests sent over a control connection.
 * onRequest hands each request to the main thread, where handle parses it, validates the arguments
 * and either starts a PlayerEngine command or an AttackTask, then answers with an ok or error
 * object. Runtime state sits in byId and byUuid, which hold the same CompanionState objects, and
 * is mirrored into a saved registry that records each companion's position, dimension and
 * force-loaded chunks. tick drains deferred callbacks, runs zone guards every 5 ticks and, once a
 * second, checks timeouts, offline players, stuck companions, chunk pinning and registry entries
 * that never reappeared. Every task ends in finishTask, which emits task_finished and stores
 * lastResult, and a cached companions JSON string is rebuilt whenever snapshotDirty is set.
 */
package zalrevex.companion;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.authlib.GameProfile;
import com.player2.playerengine.PlayerEngineController;
import com.player2.playerengine.automaton.api.entity.LivingEntityInventory;
import com.player2.playerengine.commands.BlockScanner;
import com.player2.playerengine.commands.base.CommandException;
import com.player2.playerengine.commands.base.ItemList;
import com.player2.playerengine.tasks.base.Task;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

import zalrevex.companion.net.Args;
import zalrevex.companion.net.CompanionConfig;
import zalrevex.companion.net.ControlServer;
import zalrevex.companion.net.Housekeeper;
import zalrevex.companion.net.Protocol;
import zalrevex.companion.net.Zones;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务器里唯一的一个本模组对象：管住所有伙伴、指令、推送和存档。
 *
 * <p>工作线程收来的指令经 {@code MinecraftServer.execute} 交给主线程执行；碰实体、碰 PlayerEngine
 * 控制器都在主线程。{@link #onRequest} 收指令，{@link #tick} 做领地检查、每秒巡视和快照刷新。
 */
public final class CompanionManager implements ControlServer.Handler, Housekeeper.Listener {

    public static final Logger LOG = LoggerFactory.getLogger(CompanionMod.MODID);

    /** 寻路的伙伴多久没动一步，认定它卡住了（毫秒）。 */
    static final long STUCK_MS = 30_000L;
    /** 移动距离的平方超过这个算"动了"。 */
    static final double STUCK_MOVE_SQ = 1.5 * 1.5;
    /** 开服多久（毫秒）没出现的存档伙伴才去找。 */
    static final long RECONCILE_AFTER_MS = 30_000L;
    /** 加载区块找伙伴，等多久（毫秒）没出现就认定丢了。 */
    static final long PROBE_MS = 10_000L;
    /** 采集的默认超时（秒）。 */
    static final int DEFAULT_COLLECT_TIMEOUT = 600;
    /** 走到/送到/打怪的默认超时（秒）。 */
    static final int DEFAULT_TIMEOUT = 300;
    /** 打怪按时长定的时候，超时比时长多给的宽限（秒）。 */
    static final int ATTACK_DURATION_GRACE = 30;
    /** 没起名的伙伴管自己叫这个。 */
    static final String DEFAULT_NAME = "伙伴";

    /** 支持的指令，握手时告诉连接这端。 */
    static final List<String> OPS = List.of(
            "spawn", "despawn", "status", "collect", "follow", "goto", "attack", "give", "stop", "say");
    /**
     * Event names advertised in the handshake; they match the Json.event names emitted further
     * down.
     */
    static final List<String> EVENTS = List.of(
            "spawned", "adopted", "removed", "died", "task_started", "task_finished", "stuck", "config_applied");
    /**
     * Feature flags for the handshake: the stuck event can carry reason "nodig", and saved
     * companions can be taken over with an "adopted" event.
     */
    static final List<String> FEATURES = List.of("nodig", "adopt");

    /**
     * Chunk ticket used by reconcile to load a missing companion's last chunk. The comparator
     * orders tickets by packed chunk coordinate, and the 300 is the ticket's lifespan in ticks,
     * about 15 seconds at 20 ticks per second. The ticket therefore expires without help, so
     * finishProbes only drops its map entry.
     */
    static final TicketType<ChunkPos> PROBE_TICKET =
            TicketType.create("zalrevex_companion_probe", Comparator.comparingLong(ChunkPos::toLong), 300);

    /**
     * Set by start and cleared by stop; every static hook reads it once into a local and does
     * nothing while it is null, so callbacks that arrive before start or after stop are ignored.
     */
    private static volatile CompanionManager instance;

    final MinecraftServer server;
    /**
     * Eight lowercase hex characters built from 4 random bytes in the constructor, sent as
     * "session" in the welcome message.
     */
    final String session;
    final String modVersion;
    final String engineVersion;

    final ControlServer control;
    final Housekeeper housekeeper;

    /** 各线程都会读；onConfig 整个换掉。 */
    private volatile CompanionConfig config = CompanionConfig.disabled();
    /**
     * JSON text of the current config summary. It is reparsed wherever it is embedded, so each
     * response gets its own tree and never shares one with another response.
     */
    private volatile String configJson = "{}";
    /**
     * Cached JSON array of every companion's info. refreshSnapshot rebuilds it on the main thread,
     * and statusJson and welcomeJson read it.
     */
    private volatile String companionsJson = "[]";

    /** 主线程。 */
    private final Map<Integer, CompanionState> byId = new TreeMap<>();
    /**
     * Holds the same CompanionState objects as byId, keyed by entity UUID. register and forget
     * always update both maps together, so a state is present in both or in neither.
     */
    private final Map<UUID, CompanionState> byUuid = new HashMap<>();
    /**
     * Callbacks queued by later. They run at the start of the next tick, outside the PlayerEngine
     * call that queued them.
     */
    private final ArrayDeque<Runnable> deferred = new ArrayDeque<>();
    /**
     * UUID of a saved companion being searched for, mapped to the millisecond time its probe
     * started. reconcile backdates the time when the dimension is gone, so the entry expires at
     * once.
     */
    private final Map<UUID, Long> probes = new HashMap<>();
    private final long startedAt = System.currentTimeMillis();
    private CompanionRegistry registry;
    /** 各维度管理员用 forceload 拨的区块：开服时记下，代管不碰。 */
    private final Map<String, Set<Long>> adminForced = new HashMap<>();
    /**
     * Task numbers only grow within this run; they are not saved, so numbering starts again at 1
     * after a restart.
     */
    private long nextTaskId = 1;
    private int ticks;
    /**
     * Becomes true the first time reconcile runs, so the search for missing saved companions
     * happens only once per run.
     */
    private boolean reconciled;
    /**
     * Starts true so the first tick builds the companions snapshot before anyone reads it.
     */
    private boolean snapshotDirty = true;

    private CompanionManager(MinecraftServer server, String modVersion) {
        this.server = server;
        this.modVersion = modVersion;
        this.engineVersion = Compat.modVersion("playerengine");
        // The session tag is 4 random bytes written as hex. "b & 0xff" turns the signed byte into
        // 0–255, so a byte of -1 prints as "ff" and every byte gives exactly two digits, for eight
        // characters in all.
        byte[] raw = new byte[4];
        new SecureRandom().nextBytes(raw);
        StringBuilder s = new StringBuilder();
        for (byte b : raw) {
            s.append(String.format("%02x", b & 0xff));
        }
        this.session = s.toString();
        this.control = new ControlServer(this, LOG);
        Path file = CompanionConfig.path(Compat.gameDir());
        this.housekeeper = new Housekeeper(file, control, this, LOG);
    }

    // ---- 生命周期 ----

    public static void start(MinecraftServer server, String modVersion) {
        CompanionManager m = new CompanionManager(server, modVersion);
        // The registry must be loaded before the loop below, which subtracts the chunks it records
        // from each dimension's forced set.
        m.registry = CompanionRegistry.get(server);
        // 记下管理员自己拨的 forceload（存档里没记在伙伴名下的强制加载区块），别误伤
        for (ServerLevel level : server.getAllLevels()) {
            // Admin chunks are whatever is force-loaded minus every chunk a registry entry claims
            // in that dimension. For example, forced {A, B, C} with entries recording {B} leaves
            // {A, C}, and keepChunks will never release those.
            Set<Long> admin = new HashSet<>(level.getForcedChunks());
            String dim = level.dimension().location().toString();
            for (RegistryEntry en : m.registry.entries.values()) {
                if (dim.equals(en.dim)) {
                    for (long v : en.chunks) {
                        admin.remove(v);
                    }
                }
            }
            if (!admin.isEmpty()) {
                m.adminForced.put(dim, admin);
            }
        }
        // Published before the adoption loop, because adopt reads instance and returns null while
        // it is unset.
        instance = m;
        // 开服时已经在世界里的伙伴也要被接管
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity e : level.getAllEntities()) {
                if (e instanceof ServerCompanion c && c.isAlive()) {
                    adopt(c);
                }
            }
        }
        // The housekeeper starts last, so its config callbacks find a fully set-up manager.
        m.housekeeper.start();
        LOG.info("ZalreVex 伙伴模组已就绪：存档里记着 {} 个伙伴，已接管 {} 个（PlayerEngine {}）",
                m.registry.entries.size(), m.byId.size(), m.engineVersion);
    }

    /**
     * Shutdown order: stop the config thread, close connections, write each loaded companion's
     * final position to the registry, clear instance so the static hooks go quiet, mark the
     * forced-chunk data for saving, then stop block scanners.
     */
    public static void stop() {
        CompanionManager m = instance;
        if (m == null) {
            return;
        }
        m.housekeeper.stop();
        m.control.close("服务器正在关闭");
        // 关服前最后记一笔
        for (CompanionState st : m.byId.values()) {
            // live() is null for companions whose entity is unloaded; their registry entry already
            // holds the last known data.
            ServerCompanion e = st.live();
            if (e != null) {
                m.updateRegistry(st, e);
            }
        }
        // 不放开强制加载区块：存档里照记着，回来接着钉
        instance = null;
        // Forced chunks stay forced and recorded, so the next start re-pins them from the
        // registry.
        markForcedChunksDirty(m.server);
        stopScanners(m.server);
    }

    /** 服务器停下后再查一遍还没结束的方块扫描线程。 */
    public static void stopped() {
        // Runs after the server has stopped and only reports: scanner threads still alive here are
        // non-daemon and can keep the process from exiting.
        List<Thread> left = scannerThreads();
        if (!left.isEmpty()) {
            LOG.warn("关服后还有 {} 个 PlayerEngine 方块扫描线程没结束（{}），"
                    + "Java 进程可能退不出去，需要手动结束", left.size(), threadNames(left));
        }
    }

    /**
     * 给每个伙伴停方块扫描，再最多等 5 秒让正在扫的线程结束；还没结束就记下是哪些线程。
     */
    private static void stopScanners(MinecraftServer server) {
        // Counts how many companions had their scanner reset; the count only appears in the log
        // line after waiting.
        int stopped = 0;
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity e : level.getAllEntities()) {
                if (e instanceof ServerCompanion c && c.controller() != null) {
                    try {
                        c.controller().getBlockScanner().reset();
                        stopped++;
                    } catch (RuntimeException ex) {
                        LOG.warn("停伙伴「{}」的方块扫描时出错：{}", c.getName().getString(), ex.toString());
                    }
                }
            }
        }
        long start = System.nanoTime();
        // Deadline five seconds ahead, measured with nanoTime so wall-clock changes don't shorten
        // or stretch it.
        long deadline = start + 5_000_000_000L;
        boolean waited = false;
        List<Thread> left = scannerThreads();
        while (!left.isEmpty() && System.nanoTime() < deadline) {
            waited = true;
            // 等待时主线程继续处理区块请求，扫描线程才能结束
            for (ServerLevel level : server.getAllLevels()) {
                try {
                    // pollTask runs one pending chunk task and returns false when none is left.
                    // The loop drains them all, because a scanner thread waiting on a chunk load
                    // can only finish once the main thread serves that load.
                    while (level.getChunkSource().pollTask()) {
                    }
                } catch (RuntimeException ex) {
                    LOG.warn("关服时处理区块请求出错：{}", ex.toString());
                }
            }
            try {
                // A short sleep between rounds keeps the wait from spinning while the scanner
                // threads run.
                Thread.sleep(10L);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag and gives up waiting, so the shutdown code above
                // this call can still see the interrupt.
                Thread.currentThread().interrupt();
                break;
            }
            left = scannerThreads();
        }
        if (!left.isEmpty()) {
            LOG.warn("等了 5 秒，还有 {} 个 PlayerEngine 方块扫描线程没停下（{}）",
                    left.size(), threadNames(left));
        } else if (waited) {
            LOG.info("已停下 {} 个伙伴的方块扫描，等正在扫的线程结束用了 {} 毫秒",
                    stopped, (System.nanoTime() - start) / 1_000_000L);
        }
    }

    /** 调用栈里有 BlockScanner 帧的存活非守护线程（不含当前线程）。 */
    static List<Thread> scannerThreads() {
        // A thread counts as a scanner when any frame of its current stack belongs to
        // BlockScanner, compared by class name.
        String scanner = BlockScanner.class.getName();
        List<Thread> out = new ArrayList<>();
        for (var en : Thread.getAllStackTraces().entrySet()) {
            Thread t = en.getKey();
            // Skips the calling thread, daemon threads, which cannot block JVM exit, and threads
            // that have already ended.
            if (t == Thread.currentThread() || t.isDaemon() || !t.isAlive()) {
                continue;
            }
            for (StackTraceElement f : en.getValue()) {
                if (scanner.equals(f.getClassName())) {
                    out.add(t);
                    break;
                }
            }
        }
        return out;
    }

    /**
     * Joins thread names with "、" for the log messages.
     */
    private static String threadNames(List<Thread> threads) {
        StringBuilder b = new StringBuilder();
        for (Thread t : threads) {
            if (b.length() > 0) {
                b.append("、");
            }
            b.append(t.getName());
        }
        return b.toString();
    }

    // ---- 给其他处的门 ----

    static CompanionManager current() {
        return instance;
    }

    /**
     * Returns the empty zone set while the manager is not running, so guards can call this at any
     * time.
     */
    static Zones zones() {
        CompanionManager m = instance;
        return m == null ? Zones.NONE : m.config.zones;
    }

    /** 伙伴正在进行的 give 任务要交给的在线玩家；没有就返回 null。 */
    static ServerPlayer giveTarget(ServerCompanion e) {
        // A give target exists only while the companion's current task is an unfinished give with
        // a player name and that player is online; in every other case this returns null.
        CompanionManager m = instance;
        CompanionState st = m == null ? null : m.byUuid.get(e.getUUID());
        TaskRun t = st == null ? null : st.task;
        if (t == null || t.done || !"give".equals(t.op) || t.player == null) {
            return null;
        }
        return m.server.getPlayerList().getPlayerByName(t.player);
    }

    // ---- 心跳（主线程） ----

    public static void tick() {
        CompanionManager m = instance;
        if (m == null) {
            return;
        }
        m.ticks++;
        // Deferred task-end callbacks from the previous tick run first, so the checks below see
        // tasks already finished.
        m.drainDeferred();
        long now = System.currentTimeMillis();
        if (m.ticks % 5 == 0) {
            // 领地哨兵：每 5 tick 检查一次伙伴的路径
            for (CompanionState st : new ArrayList<>(m.byId.values())) {
                ServerCompanion e = st.live();
                PlayerEngineController c = e == null ? null : e.controller();
                if (c != null) {
                    try {
                        e.guard().tick(c, now);
                    } catch (RuntimeException ex) {
                        LOG.warn("检查伙伴的路径时出错：{}", ex.toString());
                    }
                }
            }
        }
        // Every 20 ticks, about once a second at normal speed.
        if (m.ticks % 20 == 0) {
            m.perSecond(now);
        }
        if (m.snapshotDirty) {
            m.refreshSnapshot();
        }
    }

    /**
     * PlayerEngine callbacks use this instead of finishing tasks directly, so task state changes
     * on the next tick and not inside the engine's own call.
     */
    private void later(Runnable r) {
        deferred.addLast(r);
    }

    private void drainDeferred() {
        // The count is fixed at the queue size on entry, so runnables queued while draining wait
        // for the next tick instead of extending this loop forever. A failing runnable is logged
        // and the rest still run.
        for (int n = deferred.size(); n > 0 && !deferred.isEmpty(); n--) {
            try {
                deferred.removeFirst().run();
            } catch (RuntimeException e) {
                LOG.error("伙伴模组的延后处理出错", e);
            }
        }
    }

    // ---- Housekeeper / ControlServer 回调 ----

    @Override
    public void onConfig(CompanionConfig cfg, boolean first) {
        // Housekeeper 线程调用：两个字段分开赋值，主线程只读
        config = cfg;
        configJson = Json.str(Json.fromJava(cfg.summary()));
        // The first config loaded is not announced; only later reloads push config_applied to
        // clients.
        if (!first) {
            server.execute(() -> {
                JsonObject ev = Json.event("config_applied");
                // Reads configJson when the task runs on the main thread, so if two reloads happen
                // close together, both events carry the newer summary.
                ev.add("config", JsonParser.parseString(configJson));
                control.event(Json.str(ev));
            });
        }
    }

    @Override
    public void onRequest(String json, ControlServer.Connection conn) {
        // Only queues the work: parsing, dispatch and the response all happen on the server thread
        // through handle.
        server.execute(() -> handle(json, conn));
    }

    @Override
    public void onMainThread(Runnable task) {
        server.execute(task);
    }

    @Override
    public String welcomeJson(int version) {
        // Brings the cached snapshot up to date before embedding it, so a new connection sees
        // current companions.
        refreshSnapshotIfDirty();
        JsonObject o = new JsonObject();
        o.addProperty("protocol", version);
        o.addProperty("session", session);
        o.addProperty("mod", modVersion);
        o.addProperty("loader", Compat.LOADER);
        o.addProperty("minecraft", server.getServerVersion());
        o.addProperty("playerEngine", engineVersion);
        o.add("ops", strings(OPS));
        o.add("events", strings(EVENTS));
        o.add("features", strings(FEATURES));
        JsonObject limits = new JsonObject();
        // Advertised limits match the checks in this class: counts up to 2304 in collect and give,
        // and say text and spawn names as described in their error messages.
        limits.addProperty("maxCount", 2304);
        limits.addProperty("maxText", 256);
        limits.addProperty("maxName", 32);
        limits.addProperty("maxZones", CompanionConfig.MAX_ZONES);
        o.add("limits", limits);
        o.add("config", JsonParser.parseString(configJson));
        o.add("companions", JsonParser.parseString(companionsJson));
        return Json.str(o);
    }

    @Override
    public String statusJson() {
        // Built by string concatenation around the cached array, so no JSON is parsed or rebuilt
        // on this path.
        return "{\"companions\":" + companionsJson + "}";
    }

    private static JsonArray strings(List<String> list) {
        JsonArray arr = new JsonArray();
        for (String s : list) {
            arr.add(s);
        }
        return arr;
    }

    // ---- 办事：这里抛出的 OpError，都是给人看的结果 ----

    private void handle(String json, ControlServer.Connection conn) {
        // id starts as JSON null, so errors found before the id is read still produce a response
        // with "id": null.
        JsonElement id = JsonNull.INSTANCE;
        String op = "";
        try {
            JsonObject req;
            try {
                JsonElement parsed = JsonParser.parseString(json);
                if (!parsed.isJsonObject()) {
                    throw new OpError("bad_json", "指令要是一个 JSON 对象");
                }
                req = parsed.getAsJsonObject();
            } catch (RuntimeException e) {
                // An OpError thrown inside the inner try means valid JSON that is not an object;
                // it passes through unchanged instead of being reported as unparsable.
                if (e instanceof OpError) {
                    throw e;
                }
                throw new OpError("bad_json", "指令不是合法的 JSON：" + e.getMessage());
            }
            JsonElement idEl = req.get("id");
            // Only a numeric id is kept; a string or missing id leaves it null and fails the check
            // below.
            if (idEl != null && idEl.isJsonPrimitive() && idEl.getAsJsonPrimitive().isNumber()) {
                id = idEl;
            }
            // id 必须有，而且是整数
            if (id.isJsonNull() || id.getAsDouble() != Math.rint(id.getAsDouble())) {
                throw new OpError("bad_json", "缺少整数的 id");
            }
            JsonElement opEl = req.get("op");
            if (opEl == null || !opEl.isJsonPrimitive() || !opEl.getAsJsonPrimitive().isString()) {
                throw new OpError("bad_json", "缺少 op");
            }
            op = opEl.getAsString();

            // Each handler either returns the extra response fields or throws OpError, whose code
            // and message go back to the client.
            JsonObject res = switch (op) {
                case "spawn" -> spawn(req);
                case "despawn" -> despawn(req);
                case "status" -> status(req);
                case "collect" -> collect(req);
                case "follow" -> follow(req);
                case "goto" -> goTo(req);
                case "attack" -> attack(req);
                case "give" -> give(req);
                case "stop" -> stopTask(req);
                case "say" -> say(req);
                default -> throw new OpError("unknown_op", "不认识的指令：" + op);
            };

            // Result fields are copied after "id" and "ok", so the response is the handler's
            // object with those two fields in front.
            JsonObject out = new JsonObject();
            out.add("id", id);
            out.addProperty("ok", true);
            for (var e : res.entrySet()) {
                out.add(e.getKey(), e.getValue());
            }
            conn.response(Json.str(out));
        } catch (OpError e) {
            JsonObject out = new JsonObject();
            out.add("id", id);
            out.addProperty("ok", false);
            out.addProperty("code", e.code);
            out.addProperty("error", e.getMessage());
            for (var x : e.extra.entrySet()) {
                out.add(x.getKey(), x.getValue());
            }
            conn.response(Json.str(out));
        } catch (RuntimeException e) {
            LOG.error("执行伙伴指令 {} 出错", op, e);
            JsonObject out = new JsonObject();
            out.add("id", id);
            out.addProperty("ok", false);
            out.addProperty("code", "internal");
            out.addProperty("error", "模组内部出错：" + e);
            conn.response(Json.str(out));
        }
        // Runs after every request, success or failure, so a status read right after sees the
        // change.
        refreshSnapshotIfDirty();
    }

    /**
     * Checks, in order: the name, then that it is unique, the owner, the tag and the limit; then
     * picks a position and creates, names and registers the entity; finally it emits spawned and
     * returns the same info object.
     */
    private JsonObject spawn(JsonObject req) {
        String name = DEFAULT_NAME;
        if (req.has("name")) {
            String n = optString(req, "name");
            name = Args.checkName(n);
            if (name == null) {
                throw OpError.badArgs("name 要有 1–32 个字，不能有控制字符和 §");
            }
        }
        // 名字不能重复：存档里还没接管的伙伴也算
        for (CompanionState st : byId.values()) {
            // Names are compared ignoring case, so "Bob" and "bob" clash.
            if (st.name != null && st.name.equalsIgnoreCase(name)) {
                throw new OpError("name_taken", "已经有一个叫「" + st.name + "」的伙伴了（编号 " + st.id + "）");
            }
        }
        // Entries saved in the registry but not yet loaded also reserve their names, so a
        // companion that loads later cannot end up with a duplicate.
        for (RegistryEntry en : unadoptedEntries()) {
            if (en.name != null && en.name.equalsIgnoreCase(name)) {
                throw new OpError("name_taken", "存档里已经有一个叫「" + en.name
                        + "」的伙伴（编号 " + en.id + "，还没加载）");
            }
        }

        String owner = null;
        String ownerUuid = null;
        if (req.has("owner")) {
            // An online owner gives the canonical name and UUID. Otherwise the profile cache may
            // supply a UUID, and the name is kept as typed; an unknown offline name gives a null
            // ownerUuid.
            owner = playerName(req, "owner");
            ServerPlayer p = server.getPlayerList().getPlayerByName(owner);
            if (p != null) {
                ownerUuid = p.getUUID().toString();
                owner = p.getGameProfile().getName();
            } else if (server.getProfileCache() != null) {
                Optional<GameProfile> gp = server.getProfileCache().get(owner);
                if (gp.isPresent() && gp.get().getId() != null) {
                    ownerUuid = gp.get().getId().toString();
                }
            }
        }
        String tag = null;
        if (req.has("tag")) {
            tag = optString(req, "tag");
            if (tag == null || !Args.TAG.matcher(tag).matches()) {
                throw OpError.badArgs("tag 只能有 1–64 个字母、数字和 _ . : -");
            }
        }
        // 上限算上已接管的和存档里还没接管的
        CompanionConfig cfg = config;
        // Companions not yet loaded count toward the limit. For example, with maxCompanions 3, two
        // loaded and one only in the registry make known 3, and 3 >= 3 rejects the spawn.
        int known = byId.size() + unadoptedEntries().size();
        if (known >= cfg.maxCompanions) {
            throw new OpError("limit", "伙伴数量到上限了（最多 " + cfg.maxCompanions + " 个）")
                    .with("limit", cfg.maxCompanions);
        }

        float yaw = 0f;
        ServerPlayer near = null;
        if (req.has("near")) {
            String n = playerName(req, "near");
            near = server.getPlayerList().getPlayerByName(n);
            if (near == null) {
                throw new OpError("no_player", "玩家不在线：" + n);
            }
        } else if (!req.has("x") && !req.has("z") && owner != null) {
            near = server.getPlayerList().getPlayerByName(owner);
        }

        ServerLevel level;
        double x;
        double y;
        double z;
        if (near != null) {
            level = near.serverLevel();
            yaw = near.getYRot();
            // Puts the companion 1.5 blocks beside the player, perpendicular to where they face.
            // With yaw 0, rad is 90°, so x drops by 1.5 and z is unchanged.
            double rad = Math.toRadians(near.getYRot() + 90);
            x = near.getX() - Math.sin(rad) * 1.5;
            z = near.getZ() + Math.cos(rad) * 1.5;
            y = near.getY();
        } else if (req.has("x") || req.has("z")) {
            // Giving either x or z requires both: coord throws for whichever is missing.
            int ix = coord(req, "x");
            int iz = coord(req, "z");
            level = server.overworld();
            if (req.has("dim")) {
                level = dimension(optString(req, "dim"));
            }
            // Adding 0.5 centres the companion on the block instead of its corner.
            x = ix + 0.5;
            z = iz + 0.5;
            // Without y, the companion stands on the surface height at that column.
            y = req.has("y") ? yCoord(req, "y") : surface(level, x, z);
        } else {
            level = server.overworld();
            // With neither a player nor coordinates, the world's shared spawn point in the
            // overworld is used.
            BlockPos s = level.getSharedSpawnPos();
            x = s.getX() + 0.5;
            z = s.getZ() + 0.5;
            y = surface(level, x, z);
        }

        Entity created = Compat.companionType().create(level);
        if (!(created instanceof ServerCompanion e)) {
            // The registered type may yield null or another class; either way nothing is placed.
            throw new OpError("spawn_failed", "创建伙伴实体失败");
        }
        // The lowest number not held by a loaded companion or any registry entry.
        int id = allocateId();
        e.setMeta(id, owner, ownerUuid, tag);
        // adopt reads this flag to skip the adopted event for a companion spawned here, which
        // already gets its own spawned event.
        e.freshSpawn = true;
        e.moveTo(x, y, z, yaw, 0);
        e.setYHeadRot(yaw);
        e.setCustomName(Component.literal(name));
        e.setCustomNameVisible(true);
        if (!level.addFreshEntity(e)) {
            throw new OpError("spawn_failed", "伙伴没能加进世界");
        }
        // register reuses any state already stored under this UUID, so an adopt that ran while the
        // entity joined does not create a second one.
        CompanionState st = register(e);

        JsonObject info = companionJson(st, false);
        JsonObject ev = Json.event("spawned");
        ev.addProperty("companion", st.id);
        ev.add("info", info);
        control.event(Json.str(ev));

        LOG.info("伙伴「{}」（编号 {}）已刷出：{} {} {}（{}）{}",
                name, id, fmt(x), fmt(y), fmt(z), level.dimension().location(),
                owner == null ? "" : "，主人 " + owner);

        JsonObject res = new JsonObject();
        res.addProperty("companion", st.id);
        res.add("info", info);
        return res;
    }

    private JsonObject despawn(JsonObject req) {
        // A list of every companion when all is true, otherwise the single resolved one; with
        // drop, each live companion drops its items first.
        List<CompanionState> targets = targets(req);
        boolean drop = optBool(req, "drop", false);
        JsonArray removed = new JsonArray();
        for (CompanionState st : targets) {
            ServerCompanion e = st.live();
            removed.add(st.id);
            // A companion whose entity is unloaded cannot be discarded, so only its state,
            // registry entry and chunks are dropped, and the removed event is sent from forget.
            if (e == null) {
                // 已经不在了，干脆清掉存档记录和代管区块
                forget(st, "despawn", null);
                continue;
            }
            if (drop) {
                e.dropAllItems();
            }
            // onRemoved checks this flag to report the reason as "despawn" rather than
            // "discarded".
            e.despawnRequested = true;
            e.discard();
            // onRemoved 会补 removed 事件
        }
        JsonObject res = new JsonObject();
        res.add("removed", removed);
        return res;
    }

    private JsonObject status(JsonObject req) {
        // With inventory true, each companion's slots are added to its entry; status never needs a
        // companion to be loaded.
        boolean inventory = optBool(req, "inventory", false);
        JsonArray arr = new JsonArray();
        if (req.has("companion")) {
            arr.add(companionJson(resolve(req), inventory));
        } else {
            for (CompanionState st : byId.values()) {
                arr.add(companionJson(st, inventory));
            }
        }
        JsonObject res = new JsonObject();
        res.add("companions", arr);
        res.add("config", JsonParser.parseString(configJson));
        return res;
    }

    private JsonObject collect(JsonObject req) {
        CompanionState st = resolve(req);
        String item = itemArg(req, "item");
        // Counts run from 1 to 2304, the same maximum advertised in the handshake limits.
        int count = intArg(req, "count", 1, 1, 2304);
        int timeout = timeoutArg(req, DEFAULT_COLLECT_TIMEOUT);
        JsonObject args = new JsonObject();
        args.addProperty("item", item);
        args.addProperty("count", count);
        // The command text is the engine's "get" command with the item and count; t.item and
        // t.want are set so runCommand can check the item first.
        TaskRun t = newTask(st, "collect", args, timeout, "get " + item + " " + count);
        t.item = item;
        t.want = count;
        // The starting count is recorded so finishTask can report gained = have - before. It is -1
        // if the item cannot be matched.
        t.before = countItem(requireReady(st), item);
        return runCommand(st, t);
    }

    private JsonObject follow(JsonObject req) {
        CompanionState st = resolve(req);
        String player = onlinePlayer(req, "player", st);
        // Follow defaults to timeout 0, meaning no deadline: perSecond only enforces deadlines
        // greater than zero.
        int timeout = timeoutArgAllowZero(req, 0);
        JsonObject args = new JsonObject();
        args.addProperty("player", player);
        TaskRun t = newTask(st, "follow", args, timeout, "follow " + player);
        t.player = player;
        return runCommand(st, t);
    }

    private JsonObject goTo(JsonObject req) {
        CompanionState st = resolve(req);
        int x = coord(req, "x");
        int z = coord(req, "z");
        // y is optional; without it, args records y as null and the command is sent with only x
        // and z.
        Integer y = req.has("y") ? yCoord(req, "y") : null;
        int timeout = timeoutArg(req, DEFAULT_TIMEOUT);
        JsonObject args = new JsonObject();
        args.addProperty("x", x);
        if (y != null) {
            args.addProperty("y", y);
        } else {
            args.add("y", JsonNull.INSTANCE);
        }
        args.addProperty("z", z);
        // For example, x 10, y 64, z -5 becomes "goto 10 64 -5", and without y it becomes "goto 10
        // -5".
        String command = y != null ? "goto " + x + " " + y + " " + z : "goto " + x + " " + z;
        return runCommand(st, newTask(st, "goto", args, timeout, command));
    }

    private JsonObject give(JsonObject req) {
        CompanionState st = resolve(req);
        String player = onlinePlayer(req, "player", st);
        String item = itemArg(req, "item");
        int count = intArg(req, "count", 1, 1, 2304);
        boolean fetch = optBool(req, "fetch", false);
        int timeout = timeoutArg(req, DEFAULT_TIMEOUT);
        ServerCompanion e = requireReady(st);

        int have = countItem(e, item);
        // Without fetch the companion must already hold enough. have is -1 for an item that cannot
        // be matched, so the message and the "have" field use max(have, 0), which gives 0.
        if (!fetch && have < count) {
            throw new OpError("not_enough", "背包里只有 " + Math.max(have, 0) + " 个 " + item + "，不够 " + count + " 个")
                    .with("have", Math.max(have, 0));
        }
        JsonObject args = new JsonObject();
        args.addProperty("player", player);
        args.addProperty("item", item);
        args.addProperty("count", count);
        args.addProperty("fetch", fetch);
        // 指令里用 PlayerEngine 认的物品名
        TaskRun t = newTask(st, "give", args, timeout,
                "give " + player + " " + Args.engineItemName(item) + " " + count);
        t.item = item;
        t.want = count;
        t.before = have;
        t.player = player;
        return runCommand(st, t);
    }

    private JsonObject attack(JsonObject req) {
        CompanionState st = resolve(req);
        // The mob id gets a namespace if it has none, then must exist in the entity registry.
        String mob = Args.withNamespace(idArg(req, "mob"));
        ResourceLocation rl = Compat.tryParse(mob);
        Optional<EntityType<?>> type = rl == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(rl);
        if (type.isEmpty()) {
            throw OpError.badArgs("没有这种生物：" + mob);
        }
        CompanionConfig cfg = config;
        // 配置里禁止攻击的生物
        String why = AttackTask.forbiddenType(type.get(), mob, cfg.attackDeny);
        if (why != null) {
            throw new OpError("forbidden", why);
        }
        if (!isLivingType(type.get())) {
            throw OpError.badArgs(mob + " 不是生物");
        }
        // count 和 duration 都没给就打一只
        Integer count = req.has("count") ? intArg(req, "count", 1, 1, 64) : null;
        Integer duration = req.has("duration") ? intArg(req, "duration", 1, 1, 1800) : null;
        if (count == null && duration == null) {
            count = 1;
        }
        int radius = intArg(req, "radius", 16, 1, 48);
        // 按时长打的，超时比时长多给一点宽限
        int defaultTimeout = count != null ? DEFAULT_TIMEOUT : duration + ATTACK_DURATION_GRACE;
        int timeout = timeoutArg(req, defaultTimeout);
        ServerCompanion e = requireReady(st);

        JsonObject args = new JsonObject();
        args.addProperty("mob", mob);
        args.add("count", count == null ? JsonNull.INSTANCE : new JsonPrimitive(count));
        args.add("duration", duration == null ? JsonNull.INSTANCE : new JsonPrimitive(duration));
        args.addProperty("radius", radius);
        TaskRun t = newTask(st, "attack", args, timeout, null);
        t.want = count == null ? 0 : count;
        // The end time is absolute in milliseconds; 0 tells AttackTask there is no time limit.
        long endAt = duration == null ? 0 : System.currentTimeMillis() + duration * 1000L;
        // The attack is centred on where the companion stands now, with the given radius.
        AttackTask task = new AttackTask(type.get(), mob, e.position(), radius,
                count == null ? 0 : count, endAt, cfg.attackDeny);
        t.attack = task;

        PlayerEngineController c = e.controller();
        // 先让 guard 准备好，再顶掉旧任务
        e.guard().beforeTask(c);
        // Unlike runCommand, the controller is not stopped here; runUserTask is given the new task
        // right after the old record is marked superseded.
        supersede(st);
        st.task = t;
        // 这个任务不走指令执行器，结束时自己回调
        c.runUserTask(task, () -> later(() -> onPeTaskEnd(st, t, null, null)));
        return started(st, t);
    }

    private JsonObject stopTask(JsonObject req) {
        List<CompanionState> targets = targets(req);
        JsonArray stopped = new JsonArray();
        // Each target's recorded task is cancelled, and its controller is stopped and its guard
        // restored even when nothing was recorded.
        for (CompanionState st : targets) {
            TaskRun t = st.task;
            if (t != null) {
                stopped.add(t.id);
                finishTask(st, t, "cancelled", "ZalreVex 让它停下");
            }
            ServerCompanion e = st.live();
            PlayerEngineController c = e == null ? null : e.controller();
            if (c != null) {
                c.stop();
                e.guard().restore(c, "停下了");
            }
        }
        JsonObject res = new JsonObject();
        res.add("stopped", stopped);
        return res;
    }

    private JsonObject say(JsonObject req) {
        CompanionState st = resolve(req);
        ServerCompanion e = st.live();
        if (e == null) {
            // Unlike requireReady, say needs only a loaded entity, not a controller.
            throw new OpError("no_companion", "伙伴「" + st.name + "」现在不在世界里");
        }
        String text = Args.checkText(optString(req, "text"));
        if (text == null) {
            throw OpError.badArgs("text 去掉 § 格式码和控制字符后要有 1–256 个字");
        }
        ServerPlayer to = null;
        if (req.has("to")) {
            String n = playerName(req, "to");
            to = server.getPlayerList().getPlayerByName(n);
            if (to == null) {
                throw new OpError("no_player", "玩家不在线：" + n);
            }
        }

        String name = e.getName().getString();
        // Builds "<name> text" with the name in aqua and a hover label, resembling a player chat
        // line while being sent as system messages.
        MutableComponent line = Component.literal("<").append(Component.literal(name)
                .withStyle(s -> s.withColor(ChatFormatting.AQUA)
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.literal("ZalreVex AI 伙伴")))))
                .append("> ").append(Component.literal(text));
        if (to != null) {
            // A whisper goes only to the named player, prefixed in grey; without "to", every
            // online player receives the line.
            to.sendSystemMessage(Component.literal("（悄悄话）").withStyle(ChatFormatting.GRAY).append(line));
            LOG.info("伙伴「{}」悄悄对 {} 说：{}", name, to.getGameProfile().getName(), text);
        } else {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                p.sendSystemMessage(line);
            }
            LOG.info("伙伴「{}」说：{}", name, text);
        }
        return new JsonObject();
    }

    // ---- 指令执行（主线程） ----

    private TaskRun newTask(CompanionState st, String op, JsonObject args, int timeout, String command) {
        // Takes the next task number; the task is not attached to the companion until its command
        // actually starts.
        return new TaskRun(nextTaskId++, st.id, op, args, timeout, command);
    }

    /** 把任务交给 PlayerEngine 去跑；有同步报错就不算开始，成功就补一条 task_started。 */
    private JsonObject runCommand(CompanionState st, TaskRun t) {
        ServerCompanion e = requireReady(st);
        PlayerEngineController c = e.controller();
        // 先按 PlayerEngine 自己的解析过一遍物品，不认的当场打回
        try {
            if (t.item != null) {
                // The engine's own parser checks "item count", with count at least 1, before
                // anything is stopped, so a bad item leaves the current task running.
                ItemList.parseRemainder(t.item + " " + Math.max(1, t.want));
            }
        } catch (CommandException ex) {
            // Marked done so this rejected record can never be finished or reported later.
            t.done = true;
            throw new OpError("rejected", "PlayerEngine 不接受这条指令：" + String.valueOf(ex.getMessage()).trim());
        }
        // 上一条还没结束：停掉它腾位置，省得新旧两条同时在跑
        if (st.task != null && !st.task.done) {
            supersede(st);
            c.stop();
        }
        // 派发前先让 guard 准备好
        e.guard().beforeTask(c);

        // One-element arrays let the callbacks below write values the enclosing method reads after
        // execute returns.
        final String[] syncError = new String[1];
        // true while execute is running; an error reported during that time is a synchronous
        // rejection and is returned to the caller instead of being sent as an event.
        final boolean[] calling = {true};
        String line = c.getCommandExecutor().getCommandPrefix() + t.command;
        c.getCommandExecutor().execute(line,
                // 开始：把任务挂上
                () -> st.task = t,
                // 完成
                () -> later(() -> onPeTaskEnd(st, t, null, null)),
                note -> later(() -> onPeTaskEnd(st, t, null, note)),
                error -> {
                    // execute 还没返回时的报错直接回给调用者；之后的走事件
                    if (calling[0]) {
                        syncError[0] = String.valueOf(error.getMessage());
                    } else {
                        later(() -> onPeTaskEnd(st, t, String.valueOf(error.getMessage()), null));
                    }
                });
        calling[0] = false;
        // Either a synchronous error or a start that never happened rejects the request; the
        // record is marked done and detached if it was attached.
        if (syncError[0] != null || st.task != t) {
            t.done = true;
            if (st.task == t) {
                st.task = null;
            }
            throw new OpError("rejected", syncError[0] != null
                    ? "PlayerEngine 不接受这条指令：" + syncError[0].trim()
                    : "PlayerEngine 没有执行这条指令");
        }
        LOG.info("伙伴「{}」的任务 #{} 开始：{}", st.name, t.id, line);
        return started(st, t);
    }

    private JsonObject started(CompanionState st, TaskRun t) {
        // A new task restarts stuck detection: with refPos null, the next checkStuck counts as
        // progress and records a fresh reference.
        st.refPos = null; // 新任务，重新开始判卡
        st.stuckReported = false;
        st.nodigReported = false;
        JsonObject ev = Json.event("task_started");
        ev.addProperty("companion", st.id);
        ev.add("task", t.json());
        control.event(Json.str(ev));
        snapshotDirty = true;
        JsonObject res = new JsonObject();
        res.add("task", t.json());
        return res;
    }

    private void supersede(CompanionState st) {
        TaskRun old = st.task;
        if (old != null && !old.done) {
            finishTask(st, old, "superseded", "被新的指令替换");
        }
    }

    /**
     * Called through later from the engine's end callbacks. A task already finished by timeout,
     * stop or supersede is ignored.
     */
    private void onPeTaskEnd(CompanionState st, TaskRun t, String error, String note) {
        if (t.done) {
            return;
        }
        // 目标玩家下线了就算失败
        if (error == null && t.player != null
                && server.getPlayerList().getPlayerByName(t.player) == null) {
            finishTask(st, t, "failed", "玩家 " + t.player + " 下线了");
            return;
        }
        finishTask(st, t, error != null ? "failed" : "done", error != null ? error : note);
    }

    /**
     * Single exit for every task: marks it done, detaches it, adds op-specific counts, may change
     * result, stores lastResult, restores the guard and emits task_finished.
     */
    private void finishTask(CompanionState st, TaskRun t, String result, String detail) {
        if (t.done) {
            return;
        }
        // Marked done before anything else, so any call that reaches this task again returns at
        // the check above.
        t.done = true;
        if (st.task == t) {
            st.task = null;
        }
        ServerCompanion e = st.live();
        JsonObject ev = Json.event("task_finished");
        ev.addProperty("companion", st.id);
        ev.add("task", t.json());
        if ("collect".equals(t.op) && e != null) {
            // Collect compares the current count with the starting count. For example, before 3,
            // want 10 and have 9 give gained 6, and a "done" becomes "incomplete". have is -1 for
            // an unmatched item, which keeps "done".
            int have = countItem(e, t.item);
            int gained = have - t.before;
            ev.addProperty("have", have);
            ev.addProperty("gained", gained);
            ev.addProperty("want", t.want);
            if ("done".equals(result) && have >= 0 && gained < t.want) {
                result = "incomplete";
            }
        } else if ("give".equals(t.op) && e != null) {
            int have = countItem(e, t.item);
            ev.addProperty("given", t.thrown);
            ev.addProperty("have", have);
            ev.addProperty("want", t.want);
            // give is judged by what was actually thrown. For example, want 5 with thrown 2 is
            // "incomplete", and thrown 0 is "failed".
            if ("done".equals(result) && t.thrown < t.want) {
                // 一个都没交出去才叫失败，交出去一部分算没完成
                result = t.thrown == 0 ? "failed" : "incomplete";
                // The reason comes from giveShortfall if it can give one, and the engine's note is
                // clipped to 120 characters and appended.
                String why = giveShortfall(e, t, have);
                // PlayerEngine 给的说明附在后面
                if (detail != null && !detail.isBlank()) {
                    why = why == null ? "PlayerEngine：" + clip(detail.trim(), 120)
                            : why + "（PlayerEngine：" + clip(detail.trim(), 120) + "）";
                }
                detail = why != null ? why : (t.thrown == 0 ? "PlayerEngine 没把东西交出去"
                        : "PlayerEngine 没把剩下的交出去");
            }
        } else if ("attack".equals(t.op) && t.attack != null) {
            ev.addProperty("killed", t.attack.killed);
            // want is null for time-based attacks; only count-based ones can end as "incomplete"
            // when fewer were killed.
            ev.add("want", t.want > 0 ? new JsonPrimitive(t.want) : JsonNull.INSTANCE);
            // 按个数定的，没打够算没完成
            if ("done".equals(result) && t.want > 0 && t.attack.killed < t.want) {
                result = "incomplete";
                if (detail == null) {
                    detail = "范围里没有能打的 " + t.attack.typeId + " 了";
                }
            }
        }
        ev.addProperty("result", result);
        if (detail != null && !detail.isBlank()) {
            ev.addProperty("detail", detail.trim());
        }
        ev.addProperty("seconds", Json.round((System.currentTimeMillis() - t.startedAt) / 1000.0));
        ev.add("pos", posJson(st));

        // lastResult：事件去掉身份字段，留结果本身
        JsonObject last = ev.deepCopy();
        last.remove("event");
        last.remove("companion");
        last.addProperty("at", System.currentTimeMillis());
        st.lastResult = last;

        // The guard is restored only when the entity is loaded and has a controller.
        if (e != null && e.controller() != null) {
            e.guard().restore(e.controller(), "任务结束了");
        }
        String out = Json.str(ev);
        LOG.info("伙伴「{}」的任务 #{} 结束：{}", st.name, t.id, out);
        control.event(out);
        snapshotDirty = true;
    }

    // ---- 实体生命周期 ----

    /** 一个伙伴实体在世界里出现了：接管它（没登过就登）。 */
    static CompanionState adopt(ServerCompanion e) {
        CompanionManager m = instance;
        if (m == null) {
            return null;
        }
        CompanionState st = m.byUuid.get(e.getUUID());
        if (st != null) {
            // 已经认得的伙伴换了个实体：把身份重新写上
            e.setMeta(st.id, st.owner, st.ownerUuid, st.tag);
            st.remember(e);
            m.snapshotDirty = true;
            return st;
        }
        RegistryEntry entry = m.registry.entries.get(e.getUUID());
        // The saved registry number wins over the number the entity carries.
        int id = entry != null ? entry.id : e.companionId();
        // 编号没有或已经被别的伙伴占用，就重新分配
        if (id <= 0 || m.byId.containsKey(id) || m.idUsedByOther(id, e.getUUID())) {
            int old = id;
            id = m.allocateId();
            if (old > 0) {
                LOG.warn("伙伴「{}」原来的编号 {} 已经被占用，改成 {}", e.getName().getString(), old, id);
            }
        }
        // Meta is written before register, because register builds a new state from companionId().
        e.setMeta(id, e.owner(), e.ownerUuid(), e.tag());
        st = m.register(e);
        // A companion that shows up cancels its pending probe, so finishProbes won't declare it
        // lost.
        m.probes.remove(e.getUUID());
        if (!e.freshSpawn) {
            // 不是刚刷出来的才报 adopted
            JsonObject ev = Json.event("adopted");
            ev.addProperty("companion", st.id);
            ev.add("info", m.companionJson(st, false));
            m.control.event(Json.str(ev));
            LOG.info("接管存档里的伙伴「{}」（编号 {}，{}）", st.name, st.id, e.getUUID());
        }
        return st;
    }

    /** 登记伙伴的运行期状态，并更新存档里的记录。 */
    private CompanionState register(ServerCompanion e) {
        CompanionState st = byUuid.get(e.getUUID());
        if (st == null) {
            st = new CompanionState(e.companionId(), e.getUUID());
            byId.put(st.id, st);
            byUuid.put(st.uuid, st);
        }
        st.owner = e.owner();
        st.ownerUuid = e.ownerUuid();
        st.tag = e.tag();
        st.remember(e);
        updateRegistry(st, e);
        snapshotDirty = true;
        return st;
    }

    /** 伙伴死了：结束任务、推 died 事件（移除在 onRemoved 里处理）。 */
    static void onDied(ServerCompanion e, DamageSource source) {
        CompanionManager m = instance;
        if (m == null) {
            return;
        }
        CompanionState st = m.byUuid.get(e.getUUID());
        if (st == null) {
            return;
        }
        st.remember(e);
        // Any running task ends as cancelled before the died event, so clients see task_finished
        // first.
        if (st.task != null) {
            m.finishTask(st, st.task, "cancelled", "伙伴死了");
        }
        JsonObject ev = Json.event("died");
        ev.addProperty("companion", st.id);
        ev.addProperty("uuid", e.getUUID().toString());
        ev.addProperty("name", st.name);
        ev.addProperty("cause", source.getLocalizedDeathMessage(e).getString());
        ev.add("pos", m.posJson(st));
        m.control.event(Json.str(ev));
        LOG.info("伙伴「{}」（编号 {}）死了：{}", st.name, st.id, source.getLocalizedDeathMessage(e).getString());
    }

    /** 伙伴离开了这个世界（死、despawn、卸载、维度切换）。 */
    static void onRemoved(ServerCompanion e, Entity.RemovalReason reason) {
        CompanionManager m = instance;
        if (m == null) {
            return;
        }
        CompanionState st = m.byUuid.get(e.getUUID());
        if (st == null || st.entity != e) {
            return;
        }
        // Changing dimension keeps the state but fails the task; the entity in the new dimension
        // is picked up by adopt.
        if (reason == Entity.RemovalReason.CHANGED_DIMENSION) {
            // 换维度：任务算失败，新维度里的实体会再被接管
            st.entity = null;
            if (st.task != null) {
                m.finishTask(st, st.task, "failed", "伙伴换了维度");
            }
            m.snapshotDirty = true;
            return;
        }
        // Removal reasons that don't destroy the entity, such as unloading, keep the state and
        // registry entry so the companion is picked up again later.
        if (!reason.shouldDestroy()) {
            // 卸载：状态留着，下次加载再接上
            st.entity = null;
            return;
        }
        // 真的没了：清掉它留下的一切
        String why = e.despawnRequested ? "despawn"
                : reason == Entity.RemovalReason.KILLED ? "died"
                : "discarded";
        m.forget(st, why, e);
    }

    /** 不再管这个伙伴：从状态表和 registry 删掉，放开它攒的区块。 */
    private void forget(CompanionState st, String reason, ServerCompanion e) {
        if (st.task != null) {
            finishTask(st, st.task, "cancelled", "伙伴被移除了");
        }
        byId.remove(st.id);
        byUuid.remove(st.uuid);
        // The entry is removed before keepChunks is computed, so its chunks are kept only when
        // another companion or an admin still uses them.
        RegistryEntry entry = registry.entries.remove(st.uuid);
        registry.setDirty();
        if (entry != null) {
            releaseRecorded(entry, keepChunks());
        }
        JsonObject ev = Json.event("removed");
        ev.addProperty("companion", st.id);
        ev.addProperty("uuid", st.uuid.toString());
        ev.addProperty("name", st.name);
        ev.addProperty("reason", reason);
        control.event(Json.str(ev));
        snapshotDirty = true;
        LOG.info("伙伴「{}」（编号 {}）已移除（{}）", st.name, st.id, reason);
    }

    // ---- 击杀 ----

    /** 伙伴打死生物时，给它的 attack 任务记数（只算任务要的那一种）。 */
    public static void onLivingDeath(LivingEntity victim, DamageSource source) {
        CompanionManager m = instance;
        // Deaths of companions themselves never count toward an attack task.
        if (m == null || victim instanceof CompanionEntity) {
            return;
        }
        Entity killer = source.getEntity();
        if (!(killer instanceof ServerCompanion)) {
            // 不是直接打死的，看击杀算在谁头上
            killer = victim.getKillCredit();
        }
        if (!(killer instanceof ServerCompanion)) {
            return;
        }
        CompanionState st = m.byUuid.get(killer.getUUID());
        if (st == null || st.task == null || st.task.attack == null) {
            return;
        }
        AttackTask attackTask = st.task.attack;
        if (attackTask.counts(victim)) {
            attackTask.killed++;
            m.snapshotDirty = true;
        }
    }

    /** 配置的 attackDeny 名单里的生物不许打。 */
    static boolean attackDenied(Entity e) {
        CompanionManager m = instance;
        return m != null && !m.config.attackDeny.isEmpty()
                && m.config.attackDeny.contains(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString());
    }

    /**
     * 伙伴想动禁挖区域里的方块被拦下了。拦下的次数到 5 次就报一次 stuck（每个任务只报一次）。
     */
    static void onZoneRefused(ServerCompanion e, BlockPos pos, Zones.Zone zone, String what) {
        CompanionManager m = instance;
        long now = System.currentTimeMillis();
        // The guard records the refusal and returns how many it has counted within its window; it
        // does this before the instance check.
        int n = e.guard().onRefused(e.controller(), pos, zone, what, now);
        if (m == null) {
            return;
        }
        CompanionState st = m.byUuid.get(e.getUUID());
        // Reports once per task: nodigReported stays set until the task makes progress or a new
        // task starts.
        if (st != null && n >= ZoneGuard.REFUSALS_FOR_STUCK && !st.nodigReported) {
            st.nodigReported = true;
            m.stuck(st, "nodig", "伙伴反复想" + what + "禁挖区域「" + zone.name
                    + "」里的方块（" + ZoneGuard.REFUSAL_WINDOW_MS / 1000 + " 秒里拦下 " + n
                    + " 次），绕不过去的话请换个目标或者先让它走开");
        }
    }

    // ---- 每秒一次：体征、卡住检测、区块 ----

    private void perSecond(long now) {
        for (CompanionState st : new ArrayList<>(byId.values())) {
            ServerCompanion e = st.live();
            if (e == null) {
                continue;
            }
            st.remember(e);
            updateRegistry(st, e);
            PlayerEngineController c = e.controller();
            // 确保寻路的避让设置还在
            if (c != null) {
                e.guard().ensureAvoiders(c);
            }

            TaskRun t = st.task;
            if (t == null) {
                continue;
            }
            // A deadline of 0 or less means no limit; otherwise the task times out and the engine
            // is stopped so it doesn't keep working on it.
            if (t.deadline() > 0 && now > t.deadline()) {
                finishTask(st, t, "timeout", "超过了 " + t.timeout + " 秒");
                if (c != null) {
                    c.stop();
                }
                continue;
            }
            // Tasks that name a player fail as soon as that player is offline, without waiting for
            // the engine to notice.
            if (t.player != null && server.getPlayerList().getPlayerByName(t.player) == null) {
                finishTask(st, t, "failed", "玩家 " + t.player + " 下线了");
                if (c != null) {
                    c.stop();
                }
                continue;
            }
            checkStuck(st, e, t, now);
        }
        // Chunk pinning runs once per second after all positions have been updated.
        manageChunks();
        // After 30 seconds of uptime, registry entries still not loaded are probed, once per run.
        if (!reconciled && now - startedAt > RECONCILE_AFTER_MS) {
            reconcile(now);
        }
        // Probes are checked only after reconcile, because reconcile is what creates them.
        if (reconciled && !probes.isEmpty()) {
            finishProbes(now);
        }
        // 让强制加载区块的记录跟着存档
        markForcedChunksDirty(server);
        // 位置和血量每秒都在变：快照重做一遍
        snapshotDirty = true;
    }

    /** 让各维度的强制加载区块记录跟着存档写盘。 */
    private static void markForcedChunksDirty(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            Compat.markForcedChunksDirty(level);
        }
    }

    private void checkStuck(CompanionState st, ServerCompanion e, TaskRun t, long now) {
        Vec3 pos = e.position();
        // 背包里的数量或击杀数变了，也算有进展
        int count = t.item != null ? countItem(e, t.item) : -1;
        // Progress means no reference yet, a move of more than 1.5 blocks, a change in item count,
        // or a change in kills. refCount holds the kill count for attacks and the item count
        // otherwise.
        boolean progressed = st.refPos == null
                || pos.distanceToSqr(st.refPos) > STUCK_MOVE_SQ
                || count >= 0 && count != st.refCount
                || t.attack != null && t.attack.killed != st.refCount;
        if (progressed) {
            st.refPos = pos;
            st.refAt = now;
            st.refCount = t.attack != null ? t.attack.killed : count;
            st.stuckReported = false;
            // 有进展了，下次被禁挖拦住可以再报
            if (st.nodigReported && st.refPos != null) {
                st.nodigReported = false;
            }
            return;
        }
        // Reports once per stall, and only after 30 seconds without progress. For example, with
        // refAt at 10 000 ms, nothing is reported at 39 000, but it is at 40 000 or later.
        if (st.stuckReported || now - st.refAt < STUCK_MS) {
            return;
        }
        // 跟随/送物：贴在玩家身边不动不算卡住
        if ("follow".equals(t.op) || "give".equals(t.op)) {
            ServerPlayer p = t.player == null ? null : server.getPlayerList().getPlayerByName(t.player);
            if (p != null && p.level() == e.level()
                    && p.distanceToSqr(e) <= ("give".equals(t.op) ? 3 * 3 : 6 * 6)) {
                return;
            }
        }
        // 打怪时附近没有目标，不动不算卡住
        if (t.attack != null && !t.attack.hasTarget()) {
            return;
        }
        // 停下不动，先看是不是领地禁令拦的
        st.stuckReported = true;
        // When the guard has limited the companion to walking because of a zone, the stall is
        // blamed on that zone.
        Zones.Zone zone = e.guard().walkOnly() ? e.guard().lastZone() : null;
        if (zone != null) {
            st.nodigReported = true; // 已经按禁挖报过，别再报一条同样的
            stuck(st, "nodig", "伙伴 " + (now - st.refAt) / 1000 + " 秒几乎没动：路被禁挖区域「"
                    + zone.name + "」挡住了，不拆不放绕不过去");
        } else {
            stuck(st, "no_progress", "伙伴 " + (now - st.refAt) / 1000 + " 秒几乎没动");
        }
    }

    /**
     * The stuck event names the current task, or null, and the companion's last known position.
     */
    private void stuck(CompanionState st, String reason, String detail) {
        JsonObject ev = Json.event("stuck");
        ev.addProperty("companion", st.id);
        ev.add("task", st.task == null ? JsonNull.INSTANCE : new JsonPrimitive(st.task.id));
        ev.addProperty("reason", reason);
        ev.addProperty("detail", detail);
        ev.add("pos", posJson(st));
        String out = Json.str(ev);
        LOG.info("伙伴「{}」卡住了：{}", st.name, out);
        control.event(out);
    }

    // ---- 区块代管：存活的伙伴和存档里记着的伙伴，都管自己的区块 ----

    /**
     * 伙伴位置附近要钉住的区块：区块坐标上下取整组合出的最多四个区块。
     */
    static long[] engineChunks(Entity e) {
        double x = e.getX() / 16.0;
        double z = e.getZ() / 16.0;
        Set<Long> set = new LinkedHashSet<>();
        set.add(ChunkPos.asLong(Mth.floor(x), Mth.floor(z)));
        set.add(ChunkPos.asLong(Mth.ceil(x), Mth.ceil(z)));
        set.add(ChunkPos.asLong(Mth.floor(x), Mth.ceil(z)));
        set.add(ChunkPos.asLong(Mth.ceil(x), Mth.floor(z)));
        long[] out = new long[set.size()];
        int i = 0;
        for (long v : set) {
            out[i++] = v;
        }
        return out;
    }

    /** 在线时更新存档里的记录（名字、位置、维度、区块）。 */
    private void updateRegistry(CompanionState st, ServerCompanion e) {
        RegistryEntry entry = registry.entries.get(st.uuid);
        if (entry == null) {
            entry = new RegistryEntry(st.uuid);
            registry.entries.put(st.uuid, entry);
        }
        entry.id = st.id;
        String dim = e.level().dimension().location().toString();
        // 同一维度就在原来的记录上累加；换了维度就先放开旧维度记着、别人也不用的区块
        Set<Long> chunks = new LinkedHashSet<>();
        if (dim.equals(entry.dim)) {
            for (long v : entry.chunks) {
                chunks.add(v);
            }
        } else if (entry.dim != null && entry.chunks.length > 0) {
            releaseRecorded(entry, keepChunks());
            entry.chunks = new long[0];
        }
        for (long v : engineChunks(e)) {
            chunks.add(v);
        }
        // update reports whether anything changed, so the registry is marked for saving only then.
        if (entry.update(st.name == null ? "" : st.name, dim, e.getX(), e.getY(), e.getZ(),
                toArray(chunks))) {
            registry.setDirty();
        }
    }

    private static long[] toArray(Set<Long> set) {
        long[] out = new long[set.size()];
        int i = 0;
        for (long v : set) {
            out[i++] = v;
        }
        return out;
    }

    /** 给活伙伴钉上它的区块，然后把记账里不再用的放开。 */
    private void manageChunks() {
        Map<String, Set<Long>> keep = keepChunks();
        for (CompanionState st : byId.values()) {
            ServerCompanion e = st.live();
            if (e == null || !(e.level() instanceof ServerLevel level)) {
                continue;
            }
            Set<Long> forced = new HashSet<>(level.getForcedChunks());
            for (long v : engineChunks(e)) {
                if (!forced.contains(v)) {
                    ChunkPos cp = new ChunkPos(v);
                    level.setChunkForced(cp.x, cp.z, true);
                }
            }
            RegistryEntry entry = registry.entries.get(st.uuid);
            if (entry != null && releaseRecorded(entry, keep)) {
                registry.setDirty();
            }
        }
    }

    /** 各维度现在不能放开的区块：活伙伴的现位 + 还没接管的伙伴记着的区块 + 管理员拨的区块。 */
    private Map<String, Set<Long>> keepChunks() {
        Map<String, Set<Long>> keep = new HashMap<>();
        for (CompanionState st : byId.values()) {
            ServerCompanion e = st.live();
            if (e != null) {
                Set<Long> set = keep.computeIfAbsent(
                        e.level().dimension().location().toString(), k -> new HashSet<>());
                for (long v : engineChunks(e)) {
                    set.add(v);
                }
            }
        }
        for (RegistryEntry en : registry.entries.values()) {
            if (!byUuid.containsKey(en.uuid) && en.dim != null) {
                Set<Long> set = keep.computeIfAbsent(en.dim, k -> new HashSet<>());
                for (long v : en.chunks) {
                    set.add(v);
                }
            }
        }
        // 管理员自己拨的 forceload 不归我们管：开服时记下的那份算进去，永远不碰
        for (var e : adminForced.entrySet()) {
            keep.computeIfAbsent(e.getKey(), k -> new HashSet<>()).addAll(e.getValue());
        }
        return keep;
    }

    /** 放开一条记录里没有别人还在用的区块，返回记账是否缩小了。 */
    private boolean releaseRecorded(RegistryEntry entry, Map<String, Set<Long>> keep) {
        ServerLevel level = levelById(entry.dim);
        if (level == null || entry.chunks.length == 0) {
            return false;
        }
        Set<Long> k = keep.getOrDefault(entry.dim, Collections.emptySet());
        Set<Long> forced = new HashSet<>(level.getForcedChunks());
        Set<Long> left = new LinkedHashSet<>();
        List<String> released = new ArrayList<>();
        for (long v : entry.chunks) {
            if (k.contains(v)) {
                left.add(v);
            } else if (forced.contains(v)) {
                ChunkPos cp = new ChunkPos(v);
                level.setChunkForced(cp.x, cp.z, false);
                released.add(cp.x + "," + cp.z);
            }
            // 已经不是强制加载的（手动清过）：直接从记账里扫掉
        }
        if (!released.isEmpty()) {
            LOG.info("放开了伙伴「{}」用过、现在用不着的 {} 个强制加载区块（{}）：{}",
                    entry.name, released.size(), entry.dim, String.join(" ", released));
        }
        // An unchanged size means every chunk was kept, so the entry is left alone and false tells
        // the caller not to save.
        if (left.size() == entry.chunks.length) {
            return false;
        }
        entry.chunks = toArray(left);
        return true;
    }

    // ---- 丢失的伙伴：对账 + 探测 ----

    private void reconcile(long now) {
        reconciled = true;
        for (RegistryEntry entry : new ArrayList<>(registry.entries.values())) {
            if (byUuid.containsKey(entry.uuid)) {
                continue;
            }
            ServerLevel level = levelById(entry.dim);
            if (level == null) {
                // 记着的维度不存在了，不用等，下次检查就判丢
                probes.put(entry.uuid, now - PROBE_MS);
                continue;
            }
            // Block coordinates become chunk coordinates by flooring and shifting right by 4. For
            // example, x -1.5 floors to -2, and -2 >> 4 is -1.
            ChunkPos cp = new ChunkPos(Mth.floor(entry.x) >> 4, Mth.floor(entry.z) >> 4);
            // A region ticket at distance 2 around that chunk is added, with PROBE_TICKET's
            // limited lifespan.
            level.getChunkSource().addRegionTicket(PROBE_TICKET, cp, 2, cp);
            probes.put(entry.uuid, now);
            LOG.info("存档里的伙伴「{}」（编号 {}）开服 {} 秒还没出现，加载它最后所在的区块 {},{}（{}）找一找",
                    entry.name, entry.id, RECONCILE_AFTER_MS / 1000, cp.x, cp.z, entry.dim);
        }
    }

    private void finishProbes(long now) {
        for (var it = probes.entrySet().iterator(); it.hasNext();) {
            var p = it.next();
            if (byUuid.containsKey(p.getKey())) {
                it.remove(); // 出来了，票会自己过期
                continue;
            }
            // A probe younger than 10 seconds is left to keep waiting.
            if (now - p.getValue() < PROBE_MS) {
                continue;
            }
            it.remove();
            // The entry may already be gone, for example if despawn forgot it meanwhile; then
            // there is nothing to release or report.
            RegistryEntry entry = registry.entries.remove(p.getKey());
            if (entry == null) {
                continue;
            }
            registry.setDirty();
            LOG.warn("存档里的伙伴「{}」（编号 {}）找不到了（可能在没装本模组时开过服、被命令清掉了），"
                    + "删掉记录、放开它留下的强制加载区块", entry.name, entry.id);
            // Removal happens first, so keepChunks no longer protects this entry's own chunks.
            releaseRecorded(entry, keepChunks());
            JsonObject ev = Json.event("removed");
            ev.addProperty("companion", entry.id);
            ev.addProperty("uuid", entry.uuid.toString());
            ev.addProperty("name", entry.name);
            ev.addProperty("reason", "lost");
            control.event(Json.str(ev));
        }
    }

    /**
     * Registry entries with no loaded state, which is the same set reconcile probes for.
     */
    private List<RegistryEntry> unadoptedEntries() {
        List<RegistryEntry> out = new ArrayList<>();
        for (RegistryEntry en : registry.entries.values()) {
            if (!byUuid.containsKey(en.uuid)) {
                out.add(en);
            }
        }
        return out;
    }

    /**
     * True when a registry entry for a different UUID already holds this number.
     */
    private boolean idUsedByOther(int id, UUID self) {
        for (RegistryEntry en : registry.entries.values()) {
            if (en.id == id && !en.uuid.equals(self)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lowest positive number not used by a loaded companion or any registry entry. For example,
     * used {1, 2, 4} gives 3.
     */
    private int allocateId() {
        Set<Integer> used = new HashSet<>(byId.keySet());
        for (RegistryEntry en : registry.entries.values()) {
            used.add(en.id);
        }
        int id = 1;
        while (used.contains(id)) {
            id++;
        }
        return id;
    }

    /**
     * Returns null for an id that can't be parsed or a dimension this server doesn't have.
     */
    private ServerLevel levelById(String dim) {
        ResourceLocation rl = Compat.tryParse(dim);
        return rl == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, rl));
    }

    // ---- JSON 出口 ----

    private void refreshSnapshotIfDirty() {
        if (snapshotDirty) {
            refreshSnapshot();
        }
    }

    private void refreshSnapshot() {
        // The flag is cleared first; anything that sets it again later gets a new rebuild on the
        // next tick.
        snapshotDirty = false;
        JsonArray arr = new JsonArray();
        for (CompanionState st : byId.values()) {
            arr.add(companionJson(st, false));
        }
        companionsJson = Json.str(arr);
    }

    /**
     * Uses the state's last remembered position, so it also works when the entity is not loaded.
     */
    private JsonObject posJson(CompanionState st) {
        JsonObject p = new JsonObject();
        p.addProperty("dim", st.dim);
        p.addProperty("x", Json.round(st.x));
        p.addProperty("y", Json.round(st.y));
        p.addProperty("z", Json.round(st.z));
        return p;
    }

    /**
     * Refreshes the cached fields from the entity when it is loaded; otherwise it reports the last
     * remembered values.
     */
    private JsonObject companionJson(CompanionState st, boolean withInventory) {
        ServerCompanion e = st.live();
        if (e != null) {
            st.remember(e);
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", st.id);
        o.addProperty("uuid", st.uuid.toString());
        o.addProperty("name", st.name);
        o.add("owner", Json.orNull(st.owner));
        o.add("ownerUuid", Json.orNull(st.ownerUuid));
        o.add("tag", Json.orNull(st.tag));
        o.addProperty("dim", st.dim);
        o.addProperty("x", Json.round(st.x));
        o.addProperty("y", Json.round(st.y));
        o.addProperty("z", Json.round(st.z));
        o.addProperty("health", Json.round(st.health));
        o.addProperty("maxHealth", Json.round(st.maxHealth));
        PlayerEngineController c = e == null ? null : e.controller();
        // "starting" covers both an entity without a controller and one that is not loaded;
        // otherwise the state is busy or idle, depending on whether a task is recorded.
        o.addProperty("state", c == null ? "starting"
                : st.task != null ? "busy" : "idle");
        o.add("task", st.task == null ? JsonNull.INSTANCE : st.task.json());
        o.add("lastResult", st.lastResult == null ? JsonNull.INSTANCE : st.lastResult.deepCopy());
        String engineTask = null;
        if (c != null) {
            Task pe = c.getUserTaskChain().getCurrentTask();
            if (pe != null) {
                engineTask = pe.toString();
            }
        }
        o.add("engineTask", Json.orNull(engineTask));
        if (withInventory) {
            JsonArray inv = new JsonArray();
            if (e != null) {
                LivingEntityInventory li = e.getLivingInventory();
                // Slot numbers: main inventory from 0, armour from 36 and the off hand at 40,
                // which is the only off-hand slot read.
                for (int i = 0; i < li.main.size(); i++) {
                    addSlot(inv, i, li.main.get(i));
                }
                // 盔甲从 36 号槽起，副手是 40 号
                for (int i = 0; i < li.armor.size(); i++) {
                    addSlot(inv, 36 + i, li.armor.get(i));
                }
                addSlot(inv, 40, li.offHand.get(0));
                o.addProperty("selectedSlot", li.selectedSlot);
            }
            o.add("inventory", inv);
        }
        return o;
    }

    /**
     * Empty stacks are left out, so the array lists only occupied slots.
     */
    private static void addSlot(JsonArray inv, int slot, ItemStack s) {
        if (s.isEmpty()) {
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("slot", slot);
        o.addProperty("item", BuiltInRegistries.ITEM.getKey(s.getItem()).toString());
        o.addProperty("count", s.getCount());
        inv.add(o);
    }

    // ---- 交出去的记账（伙伴扔出东西时累加） ----

    static void noteThrown(ServerCompanion e, ItemStack stack) {
        CompanionManager m = instance;
        CompanionState st = m == null ? null : m.byUuid.get(e.getUUID());
        TaskRun t = st == null ? null : st.task;
        if (t == null || t.done || !"give".equals(t.op) || stack.isEmpty()) {
            return;
        }
        Predicate<ItemStack> match = itemMatcher(t.item);
        if (match != null && match.test(stack)) {
            t.thrown += stack.getCount();
        }
    }

    /** give 没交够时给个具体理由；说不出来就返回 null。 */
    private String giveShortfall(ServerCompanion e, TaskRun t, int have) {
        ServerPlayer p = t.player == null ? null : server.getPlayerList().getPlayerByName(t.player);
        if (p == null) {
            return t.player + " 不在线";
        }
        if (p.level() != e.level()) {
            return t.player + " 不在伙伴所在的维度";
        }
        // 原本就没带够：说清原来有几个、后来弄到几个
        if (t.before < t.want) {
            int before = Math.max(t.before, 0);
            int got = t.thrown + Math.max(have, 0) - before;
            String had = before == 0 ? "原来一个都没有" : "原来只有 " + before + " 个";
            return got > 0 ? had + "，只弄到了 " + got + " 个" : had + (before == 0 ? "，也没弄到" : "，也没弄到更多");
        }
        return null;
    }

    /**
     * Cuts to max characters and adds an ellipsis only when the string is longer.
     */
    private static String clip(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }

    /**
     * 物品 ID → 判定。注册表里有这个物品就按物品比；没有就当成 {@code <path>s} 标签
     * （"log" → minecraft:logs）。ID 解析不了返回 null。
     */
    static Predicate<ItemStack> itemMatcher(String item) {
        ResourceLocation rl = Compat.tryParse(Args.withNamespace(item));
        Optional<Item> it = rl == null ? Optional.empty() : BuiltInRegistries.ITEM.getOptional(rl);
        if (it.isPresent() && it.get() != Items.AIR) {
            Item target = it.get();
            return s -> s.is(target);
        }
        if (rl != null) {
            String path = rl.getPath().endsWith("s") ? rl.getPath() : rl.getPath() + "s";
            TagKey<Item> tag = TagKey.create(Registries.ITEM, Compat.rl(rl.getNamespace(), path));
            return s -> s.is(tag);
        }
        return null;
    }

    /** 背包里（含副手）某物品数量；{@code item} 认不出来时返回 -1。 */
    static int countItem(ServerCompanion e, String item) {
        Predicate<ItemStack> match = itemMatcher(item);
        if (match == null) {
            return -1;
        }
        LivingEntityInventory li = e.getLivingInventory();
        int n = 0;
        for (ItemStack s : li.main) {
            if (match.test(s)) {
                n += s.getCount();
            }
        }
        for (ItemStack s : li.offHand) {
            if (match.test(s)) {
                n += s.getCount();
            }
        }
        return n;
    }

    /** "生物"的判定：有默认属性表的就是活物。 */
    static boolean isLivingType(EntityType<?> type) {
        @SuppressWarnings("unchecked")
        EntityType<? extends LivingEntity> t = (EntityType<? extends LivingEntity>) type;
        try {
            return DefaultAttributes.hasSupplier(t);
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ---- 参数 ----

    private CompanionState resolve(JsonObject req) {
        JsonElement v = req.get("companion");
        if (v == null || v.isJsonNull()) {
            if (byId.isEmpty()) {
                throw new OpError("no_companion", "还没有伙伴，先 spawn");
            }
            if (byId.size() > 1) {
                throw new OpError("ambiguous", "现在有 " + byId.size() + " 个伙伴，要写 companion（编号）");
            }
            return byId.values().iterator().next();
        }
        int id;
        try {
            // "1.7" 不认：舍成 1 就会指向别的伙伴
            if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber()
                    || v.getAsDouble() != Math.rint(v.getAsDouble())) {
                throw new NumberFormatException();
            }
            id = v.getAsInt();
        } catch (RuntimeException e) {
            throw OpError.badArgs("companion 要是伙伴的编号（整数）");
        }
        CompanionState st = byId.get(id);
        if (st == null) {
            throw new OpError("no_companion", "没有编号为 " + id + " 的伙伴");
        }
        return st;
    }

    /** {@code all:true} 就是全部，否则按 {@code companion} 找一个。 */
    private List<CompanionState> targets(JsonObject req) {
        if (optBool(req, "all", false)) {
            return new ArrayList<>(byId.values());
        }
        return Collections.singletonList(resolve(req));
    }

    /** 保证这只伙伴能收到指令：它在世界里、控制器在。 */
    private ServerCompanion requireReady(CompanionState st) {
        ServerCompanion e = st.live();
        if (e == null) {
            throw new OpError("no_companion", "伙伴「" + st.name + "」现在不在世界里");
        }
        if (!e.ensureController()) {
            throw new OpError("not_ready", "伙伴还没准备好（PlayerEngine 控制器还没创建），稍后再试");
        }
        return e;
    }

    /**
     * A missing key or JSON null gives null; any value other than a string is an error, never
     * converted.
     */
    private static String optString(JsonObject req, String key) {
        JsonElement v = req.get(key);
        if (v == null || v.isJsonNull()) {
            return null;
        }
        if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
            return v.getAsString();
        }
        throw OpError.badArgs("参数 " + key + " 要是字符串");
    }

    private static boolean optBool(JsonObject req, String key, boolean fallback) {
        JsonElement v = req.get(key);
        if (v == null || v.isJsonNull()) {
            return fallback;
        }
        if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()) {
            return v.getAsBoolean();
        }
        throw OpError.badArgs("参数 " + key + " 要是 true 或 false");
    }

    /**
     * The value is read as a long and range-checked before the int cast, so 3000000000 is rejected
     * by the range test and does not wrap around.
     */
    private static int intArg(JsonObject req, String key, int fallback, int min, int max) {
        JsonElement v = req.get(key);
        if (v == null || v.isJsonNull()) {
            return fallback;
        }
        long n;
        try {
            // 只认整数：小数不能悄悄舍掉
            if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber()
                    || v.getAsDouble() != Math.rint(v.getAsDouble())) {
                throw new NumberFormatException();
            }
            n = v.getAsLong();
        } catch (RuntimeException e) {
            throw OpError.badArgs("参数 " + key + " 要是整数");
        }
        if (n < min || n > max) {
            throw OpError.badArgs(key + " 要在 " + min + "–" + max + " 之间");
        }
        return (int) n;
    }

    /**
     * Coordinates are required and limited to plus or minus CompanionConfig.MAX_COORD.
     */
    private static int coord(JsonObject req, String key) {
        if (!req.has(key)) {
            throw OpError.badArgs("缺少参数 " + key);
        }
        return intArg(req, key, 0, -CompanionConfig.MAX_COORD, CompanionConfig.MAX_COORD);
    }

    /**
     * y is limited to -2048 through 2048.
     */
    private static int yCoord(JsonObject req, String key) {
        return intArg(req, key, 0, -2048, 2048);
    }

    /**
     * Timeout is 0 for no limit or 5–86 400 seconds, at most one day; 1 to 4 are rejected.
     */
    private static int timeoutArg(JsonObject req, int fallback) {
        int t = intArg(req, "timeout", fallback, 0, 86_400);
        if (t != 0 && t < 5) {
            throw OpError.badArgs("timeout 最少 5 秒（0 表示不限）");
        }
        return t;
    }

    private static int timeoutArgAllowZero(JsonObject req, int fallback) {
        return timeoutArg(req, fallback); // timeoutArg 已经把 0 放过
    }

    /**
     * The id is normalized first, then checked against the allowed characters and a 128-character
     * limit; the error quotes the raw input.
     */
    private static String idArg(JsonObject req, String key) {
        String raw = optString(req, key);
        if (raw == null) {
            throw OpError.badArgs("缺少参数 " + key);
        }
        // 先规范化再校验字符和长度
        String id = Args.normalizeId(raw);
        if (!Args.ITEM.matcher(id).matches() || id.length() > 128) {
            throw OpError.badArgs(key + " 只能有小写字母、数字和 _ . - : /："
                    + raw);
        }
        return id;
    }

    private static String itemArg(JsonObject req, String key) {
        return idArg(req, key);
    }

    /**
     * The name is trimmed before it is checked, so " Steve " becomes "Steve".
     */
    private static String playerName(JsonObject req, String key) {
        String name = optString(req, key);
        if (name == null) {
            throw OpError.badArgs("缺少参数 " + key);
        }
        name = name.trim();
        if (!Args.PLAYER.matcher(name).matches()) {
            throw OpError.badArgs("玩家名不对：" + name);
        }
        return name;
    }

    /** 要在线玩家；不写就用伙伴的主人。 */
    private String onlinePlayer(JsonObject req, String key, CompanionState st) {
        String name;
        if (req.has(key) && !req.get(key).isJsonNull()) {
            name = playerName(req, key);
        } else if (st.owner != null) {
            name = st.owner;
        } else {
            throw new OpError("no_player", "没写 " + key + "，伙伴也没有主人");
        }
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p == null) {
            throw new OpError("no_player", "玩家不在线：" + name);
        }
        return p.getGameProfile().getName();
    }

    /**
     * The dimension id is trimmed and lowercased, must match the full namespaced form and must
     * exist on this server.
     */
    private ServerLevel dimension(String dim) {
        String d = dim == null ? "" : dim.trim().toLowerCase(Locale.ROOT);
        if (!Args.DIM.matcher(d).matches()) {
            throw OpError.badArgs("dim 要写完整的维度 ID，比如 minecraft:overworld");
        }
        ServerLevel level = levelById(d);
        if (level == null) {
            throw OpError.badArgs("没有这个维度：" + d);
        }
        return level;
    }

    /**
     * Height of the first free block above the top motion-blocking block, ignoring leaves, so a
     * companion lands on the ground and not on tree tops.
     */
    private static double surface(Level level, double x, double z) {
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
    }

    /**
     * Rounded with the same helper used in the JSON output, so log lines and events show the same
     * numbers.
     */
    private static String fmt(double v) {
        return String.valueOf(Json.round(v));
    }

    static int protocolVersion() {
        return Protocol.VERSION;
    }
}
