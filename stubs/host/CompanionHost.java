// Stand-in host for the companion mod (the game and NeoForge are not served here): it plays the
// loader (mod bus, ModContainer, constructing CompanionMod), starts a server in the game directory
// given on the command line and reads what players do from standard input:
//   join <name> [--no-mod]   leave <name>   restart   stop
// Usage: CompanionHost <gameDir> [--no-playerengine] [--client]
package host;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.world.level.storage.WorldSave;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import zalrevex.companion.CompanionMod;

public final class CompanionHost {
    private final IEventBus modBus = BusBuilder.builder().build();
    private final WorldSave save = new WorldSave();
    private final Consumer<String> out;
    private volatile MinecraftServer server;

    /** Loads the mod the way the loader does; the server is not started yet. */
    public CompanionHost(Path gameDir, boolean playerEngine, boolean client, Consumer<String> out) throws IOException {
        this.out = out;
        FMLPaths.setGameDir(gameDir);
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        ModContainer container = new ModContainer(CompanionMod.MODID, modVersion(CompanionMod.MODID));
        List<ModContainer> mods = new ArrayList<>(List.of(container));
        if (playerEngine) mods.add(new ModContainer("playerengine", "1.0.0"));
        ModList.set(mods);
        new CompanionMod(modBus, container);
        modBus.post(new RegisterEvent());
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        if (client) {
            var renderers = modBus.post(new EntityRenderersEvent.RegisterRenderers()).renderers();
            renderers.forEach((type, provider) -> out.accept("[渲染器] " + type + " -> " + provider.create(new EntityRendererProvider.Context()).getClass().getSimpleName()));
        }
    }

    /** The version the loader reads from META-INF/neoforge.mods.toml. */
    static String modVersion(String modId) throws IOException {
        try (InputStream in = CompanionHost.class.getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            String toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("modId=\"" + Pattern.quote(modId) + "\"\\s*version=\"([^\"]+)\"").matcher(toml);
            return m.find() ? m.group(1) : "0.0.0";
        }
    }

    public void start() throws InterruptedException {
        server = new MinecraftServer(save, 50, out);
        server.start();
    }

    public void stop() throws InterruptedException {
        if (server != null) server.halt();
        server = null;
    }

    /** Stops and starts again on the same save: saved data, entities and profiles are kept. */
    public void restart() throws InterruptedException {
        stop();
        start();
    }

    public MinecraftServer server() { return server; }

    /** A client joins through the configuration phase, with the mod's channel or without it. */
    public void join(String name, boolean withMod) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Set<ResourceLocation> channels = withMod ? Set.of(ResourceLocation.parse("zalrevex_companion:hello")) : Set.of();
        new ServerConfigurationPacketListenerImpl(server, new GameProfile(id, name), channels).start(modBus);
    }

    public void leave(String name) {
        MinecraftServer s = server;
        s.execute(() -> {
            ServerPlayer p = s.getPlayerList().getPlayerByName(name);
            if (p != null) {
                s.getPlayerList().remove(p);
                s.print("[" + name + " 退出了]");
            }
        });
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("用法：CompanionHost <游戏目录> [--no-playerengine] [--client]");
            System.exit(2);
        }
        List<String> flags = List.of(args).subList(1, args.length);
        CompanionHost host = new CompanionHost(Path.of(args[0]), !flags.contains("--no-playerengine"),
                flags.contains("--client"), System.out::println);
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            switch (w[0]) {
                case "join" -> { if (w.length > 1) host.join(w[1], !line.contains("--no-mod")); }
                case "leave" -> { if (w.length > 1) host.leave(w[1]); }
                case "restart" -> host.restart();
                case "stop" -> { host.stop(); return; }
                case "" -> { }
                default -> System.out.println("命令：join <名字> [--no-mod] | leave <名字> | restart | stop");
            }
        }
        host.stop();
    }
}
