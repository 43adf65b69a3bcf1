// Stand-in for the voice chat API's VoicechatServerApi (the voice chat API is not served here): the
// voice server's categories, encoders and static channels, which the host reads back.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class VoicechatServerApi {
    private final List<VolumeCategory> categories = new CopyOnWriteArrayList<>();
    private final List<StaticAudioChannel> channels = new CopyOnWriteArrayList<>();

    public OpusEncoder createEncoder(OpusEncoderMode mode) { return new OpusEncoder(); }

    public VolumeCategory.Builder volumeCategoryBuilder() { return new VolumeCategory.Builder(); }

    public void registerVolumeCategory(VolumeCategory category) { categories.add(category); }

    public List<VolumeCategory> categories() { return categories; }

    /** A channel for any number of targets. */
    public StaticAudioChannel createStaticAudioChannel(UUID id) {
        StaticAudioChannel c = new StaticAudioChannel(id, VoicechatConnection::receive);
        channels.add(c);
        return c;
    }

    /** A channel to one connection. */
    public StaticAudioChannel createStaticAudioChannel(UUID id, ServerLevel level, VoicechatConnection to) {
        StaticAudioChannel c = createStaticAudioChannel(id);
        c.addTarget(to);
        return c;
    }
}
