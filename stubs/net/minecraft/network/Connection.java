// Stand-in for the game's network Connection (Minecraft is not served here): only the peer address.
package net.minecraft.network;

import java.net.SocketAddress;

public class Connection {
    private final SocketAddress remote;

    public Connection(SocketAddress remote) { this.remote = remote; }

    public SocketAddress getRemoteAddress() { return remote; }
}
