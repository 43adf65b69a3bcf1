// Stand-in for the game's configuration-phase task (Minecraft is not served here).
package net.minecraft.server.network;

public interface ConfigurationTask {
    Type type();

    record Type(String id) {
    }
}
