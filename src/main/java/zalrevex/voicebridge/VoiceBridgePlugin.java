/*
 * Ties a VoiceBridge's lifetime to the voice-chat server. A server start builds and starts a fresh
 * bridge, a server stop shuts it down, and player connect and disconnect events go to whichever
 * bridge is current. Event handlers read the volatile field once into a local, so each sees either
 * a bridge or null. onServerStarted and stop are synchronized, so a restart is never interleaved
 * with a stop.
 */
package zalrevex.voicebridge;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.PlayerConnectedEvent;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;

/**
 * SVC 加载的插件入口：语音服务器起停时开关 {@link VoiceBridge}，玩家语音连上/断开时转给它。
 */
@ForgeVoicechatPlugin
public final class VoiceBridgePlugin implements VoicechatPlugin {

    /** 语音服务器在跑时才有。 */
    private volatile VoiceBridge bridge;

    @Override
    public String getPluginId() {
        return "zalrevex_voicebridge";
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(VoicechatServerStartedEvent.class, this::onServerStarted);
        registration.registerEvent(VoicechatServerStoppedEvent.class, e -> stop("语音服务器停止"));
        registration.registerEvent(PlayerConnectedEvent.class, e -> {
            VoiceBridge b = bridge;
            if (b != null) b.playerConnected(e.getConnection());
        });
        registration.registerEvent(PlayerDisconnectedEvent.class, e -> {
            VoiceBridge b = bridge;
            if (b != null) b.playerDisconnected(e.getPlayerUuid());
        });
    }

    private synchronized void onServerStarted(VoicechatServerStartedEvent event) {
        // Shuts down a bridge left from an earlier start, so two bridges never run at once.
        stop("语音服务器重新启动"); // 重启时先停掉旧的
        VoiceBridge b = new VoiceBridge(event.getVoicechat());
        b.start();
        // Published only after start(), so player events are not forwarded to a bridge that has
        // not started.
        bridge = b;
    }

    private synchronized void stop(String reason) {
        VoiceBridge b = bridge;
        // Cleared before shutdown, so events arriving during shutdown find null and are dropped.
        bridge = null;
        if (b != null) b.shutdown(reason);
    }
}
