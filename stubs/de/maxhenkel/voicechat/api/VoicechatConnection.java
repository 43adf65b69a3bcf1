// Stand-in for the voice chat API's VoicechatConnection (the voice chat API is not served here): a
// player's voice connection, counting the audio packets it was sent.
package de.maxhenkel.voicechat.api;

import java.util.concurrent.atomic.AtomicLong;

public final class VoicechatConnection {
    private final ServerPlayer player;
    private final AtomicLong packets = new AtomicLong();

    public VoicechatConnection(ServerPlayer player) { this.player = player; }

    public ServerPlayer getPlayer() { return player; }
    public long packets() { return packets.get(); }
    void receive(byte[] packet) { packets.incrementAndGet(); }
}
