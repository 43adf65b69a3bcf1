// Stand-in for the voice chat API's StaticAudioChannel (the voice chat API is not served here): sends
// each packet to every target connection.
package de.maxhenkel.voicechat.api.audiochannel;

import de.maxhenkel.voicechat.api.VoicechatConnection;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BiConsumer;

public final class StaticAudioChannel {
    private final UUID id;
    private final Set<VoicechatConnection> targets = new CopyOnWriteArraySet<>();
    private final BiConsumer<VoicechatConnection, byte[]> deliver;
    private volatile String category;
    private volatile boolean bypassGroupIsolation;
    private volatile boolean closed;

    public StaticAudioChannel(UUID id, BiConsumer<VoicechatConnection, byte[]> deliver) {
        this.id = id;
        this.deliver = deliver;
    }

    public UUID getId() { return id; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public void setBypassGroupIsolation(boolean bypass) { bypassGroupIsolation = bypass; }
    public void addTarget(VoicechatConnection c) { targets.add(c); }
    public void removeTarget(VoicechatConnection c) { targets.remove(c); }
    public void clearTargets() { targets.clear(); }
    public boolean isClosed() { return closed; }
    public void close() { closed = true; }

    public void send(byte[] packet) {
        for (VoicechatConnection c : targets) deliver.accept(c, packet);
    }

    /** Ends the current burst; the stand-in has no jitter buffer to drain. */
    public void flush() {}
}
