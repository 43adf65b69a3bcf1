// Stand-in for NeoForge's RegisterConfigurationTasksEvent (NeoForge is not served here): posted on
// the mod bus for each joining client.
package net.neoforged.neoforge.network.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.server.network.ConfigurationTask;
import net.neoforged.bus.api.Event;

public class RegisterConfigurationTasksEvent extends Event {
    private final ServerConfigurationPacketListener listener;
    private final List<ConfigurationTask> tasks = new ArrayList<>();

    public RegisterConfigurationTasksEvent(ServerConfigurationPacketListener listener) { this.listener = listener; }

    public ServerConfigurationPacketListener getListener() { return listener; }
    public void register(ConfigurationTask task) { tasks.add(task); }
    public List<ConfigurationTask> getTasks() { return tasks; }
}
