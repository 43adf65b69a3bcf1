// Stand-in for the game's ServerPlayer (Minecraft is not served here): a player in a level whose
// chat is kept and handed to the server's output.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final List<Component> received = new CopyOnWriteArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    public void sendSystemMessage(Component message) {
        received.add(message);
        server.print("[" + getGameProfile().getName() + " 收到] " + message.getString());
    }

    /** What this player has been sent so far. */
    public List<Component> received() { return received; }
}
