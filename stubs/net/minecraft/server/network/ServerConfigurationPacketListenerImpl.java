// Stand-in for the game's configuration phase (Minecraft and NeoForge are not served here): one
// joining client with the payload channels it declares; the tasks that mods register on the mod
// bus run one after another, and the player joins when the last one finishes.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ServerConfigurationPacketListenerImpl implements ServerConfigurationPacketListener {
    private final MinecraftServer server;
    private final GameProfile profile;
    private final Set<ResourceLocation> clientChannels;
    /**
     * The peer address is fixed in this stub; the game reports the client's real socket address.
     */
    private final Connection connection = new Connection(new InetSocketAddress("127.0.0.1", 50000));
    private final Deque<ConfigurationTask> tasks = new ArrayDeque<>();
    private ConfigurationTask current;
    private boolean disconnected;

    public ServerConfigurationPacketListenerImpl(MinecraftServer server, GameProfile profile, Set<ResourceLocation> clientChannels) {
        this.server = server;
        this.profile = profile;
        this.clientChannels = clientChannels;
    }

    /** Runs the configuration phase on the server thread. */
    public void start(IEventBus modBus) {
        server.execute(() -> {
            tasks.addAll(modBus.post(new RegisterConfigurationTasksEvent(this)).getTasks());
            next();
        });
    }

    private void next() {
        if (disconnected) return;
        current = tasks.poll();
        if (current == null) {
            server.placeNewPlayer(profile);
        } else if (current instanceof ICustomConfigurationTask t) {
            // Payloads the task sends are dropped here; in the game they are sent to the client.
            t.run(payload -> { });
        }
    }

    @Override public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return clientChannels.contains(type.id()) && PayloadRegistrar.isRegistered(type.id());
    }

    @Override public void finishCurrentTask(ConfigurationTask.Type type) {
        if (current == null || !current.type().equals(type)) throw new IllegalStateException("Unexpected task " + type);
        next();
    }

    @Override public Connection getConnection() { return connection; }

    @Override public ConnectionType getConnectionType() {
        return clientChannels.isEmpty() ? ConnectionType.OTHER : ConnectionType.NEOFORGE;
    }

    /**
     * This stub only marks the phase as ended and prints the reason; the game closes the client's
     * connection.
     */
    @Override public void disconnect(Component reason) {
        disconnected = true;
        server.print("[" + profile.getName() + " 被断开] " + reason.getString());
    }
}
