// Stand-in for the game's server (Minecraft is not served here): three levels, a player list, a
// main thread that runs queued tasks and ticks at a fixed rate, and the server events NeoForge posts.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.WorldSave;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final WorldSave save;
    private final long tickMillis;
    private final Consumer<String> out;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final GameProfileCache profileCache;
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile boolean running = true;
    private Thread thread;

    /** A server on the given save that ticks every tickMillis and prints what players are sent to out. */
    public MinecraftServer(WorldSave save, long tickMillis, Consumer<String> out) {
        this.save = save;
        this.tickMillis = tickMillis;
        this.out = out;
        this.profileCache = new GameProfileCache(save.profiles);
    }

    /** Starts the main thread and returns once ServerStartedEvent has been handled. */
    public void start() throws InterruptedException {
        thread = new Thread(this::run, "Server thread");
        thread.start();
        started.await();
    }

    private void run() {
        try {
            for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
                levels.put(key, new ServerLevel(this, key, save));
            }
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
            started.countDown();
            long next = System.currentTimeMillis();
            while (running) {
                runTasks();
                for (ServerLevel level : levels.values()) level.tick();
                NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
                next += tickMillis;
                long wait = next - System.currentTimeMillis();
                if (wait > 0) Thread.sleep(wait);
                else next = System.currentTimeMillis();
            }
            runTasks();
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
            for (ServerPlayer p : new ArrayList<>(playerList.getPlayers())) playerList.remove(p);
            for (ServerLevel level : levels.values()) level.saveAndUnload();
            NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            started.countDown();
            stopped.countDown();
        }
    }

    private void runTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    }

    /** Stops ticking, saves and posts the stop events; waits until that is done. */
    public void halt() throws InterruptedException {
        running = false;
        stopped.await();
    }

    public boolean isSameThread() { return Thread.currentThread() == thread; }

    /** On the main thread: now; from elsewhere: before the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public void print(String line) { out.accept(line); }

    public PlayerList getPlayerList() { return playerList; }
    public GameProfileCache getProfileCache() { return profileCache; }
    public String getServerVersion() { return "1.21.1"; }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    /** The end of a successful configuration phase: the player appears at the world spawn. */
    public void placeNewPlayer(GameProfile profile) {
        ServerPlayer p = new ServerPlayer(this, overworld(), profile);
        p.moveTo(0.5, 64, 0.5, 0, 0);
        profileCache.add(profile);
        playerList.placeNewPlayer(p);
        print("[" + profile.getName() + " 进服了]");
    }
}
