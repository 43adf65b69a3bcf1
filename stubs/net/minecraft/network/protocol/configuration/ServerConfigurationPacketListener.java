// Stand-in for the game's configuration-phase listener (Minecraft and NeoForge are not served here),
// with the members NeoForge adds to it.
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.network.ConfigurationTask;
import net.neoforged.neoforge.network.connection.ConnectionType;

public interface ServerConfigurationPacketListener {
    /** Whether the client registered this payload channel. */
    boolean hasChannel(CustomPacketPayload.Type<?> type);

    void finishCurrentTask(ConfigurationTask.Type type);

    Connection getConnection();

    ConnectionType getConnectionType();

    void disconnect(Component reason);
}
