// Stand-in host for the voice bridge (the voice chat mod and the game are not served here): it loads
// the annotated plugin the way the voice chat mod does, starts the voice server with the server's
// working directory given on the command line and reads from standard input:
//   connect <name>   disconnect <name>   packets   stop
// Usage: VoiceHost <serverDir>
package host;

import com.mojang.authlib.GameProfile;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.ServerLevel;
import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.PlayerConnectedEvent;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class VoiceHost {
    /** The platform's player object, as the voice chat API wraps it. */
    public record PlatformPlayer(GameProfile getGameProfile) {}

    private final EventRegistration events = new EventRegistration();
    private final VoicechatServerApi api = new VoicechatServerApi();
    private final Map<String, VoicechatConnection> connections = new ConcurrentHashMap<>();

    /** Loads the plugin class and starts the voice server in serverDir. */
    public VoiceHost(Path serverDir, String pluginClass) throws ReflectiveOperationException {
        System.setProperty("user.dir", serverDir.toAbsolutePath().normalize().toString());
        Class<?> c = Class.forName(pluginClass);
        if (!c.isAnnotationPresent(ForgeVoicechatPlugin.class)) throw new IllegalArgumentException(pluginClass + " is not a plugin");
        VoicechatPlugin plugin = (VoicechatPlugin) c.getDeclaredConstructor().newInstance();
        plugin.registerEvents(events);
        events.post(new VoicechatServerStartedEvent(api));
    }

    public VoicechatConnection connect(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        VoicechatConnection conn = new VoicechatConnection(new ServerPlayer(id,
                new PlatformPlayer(new GameProfile(id, name)), new ServerLevel("minecraft:overworld")));
        connections.put(name, conn);
        events.post(new PlayerConnectedEvent(conn));
        return conn;
    }

    public void disconnect(String name) {
        VoicechatConnection conn = connections.remove(name);
        if (conn != null) events.post(new PlayerDisconnectedEvent(conn.getPlayer().getUuid()));
    }

    public void stop() { events.post(new VoicechatServerStoppedEvent()); }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("用法：VoiceHost <服务器目录>");
            System.exit(2);
        }
        VoiceHost host = new VoiceHost(Path.of(args[0]), "zalrevex.voicebridge.VoiceBridgePlugin");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            switch (w[0]) {
                case "connect" -> { if (w.length > 1) host.connect(w[1]); }
                case "disconnect" -> { if (w.length > 1) host.disconnect(w[1]); }
                case "packets" -> host.connections.forEach((n, c) -> System.out.println("[" + n + " 收到音频包] " + c.packets()));
                case "stop" -> { host.stop(); return; }
                case "" -> { }
                default -> System.out.println("命令：connect <名字> | disconnect <名字> | packets | stop");
            }
        }
        host.stop();
    }
}
