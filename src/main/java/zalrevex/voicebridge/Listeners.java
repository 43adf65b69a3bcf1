package zalrevex.voicebridge;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fans the music out to every voice listener.
 *
 * <p>When the SVC build supports multi-target static channels (probed reflectively), one shared
 * channel targets every listener. Otherwise each listener gets their own static channel, bound to
 * the listener's own {@code VoicechatConnection}.</p>
 */
final class Listeners {
    static final String CATEGORY_ID = "zalrevex_music";

    /** Derived from a fixed name, so the shared channel has the same id on every boot. */
    static final UUID CHANNEL_ID = UUID.nameUUIDFromBytes(
            "zalrevex_voicebridge:music".getBytes(StandardCharsets.UTF_8));

    /** A listener known to be online, independent of whether they are a current target. */
    private static final class Player {
        final UUID id;
        final VoicechatConnection connection;
        final String name;

        Player(UUID id, VoicechatConnection connection, String name) {
            this.id = id;
            this.connection = connection;
            this.name = name;
        }

        /** User-facing identity: "姓名（uuid）" when the name is known, else the bare uuid. */
        String label() {
            return name != null ? name + "（" + id + "）" : id.toString();
        }
    }

    private final VoicechatServerApi api;
    final boolean multiTarget;
    /** False means the method is absent on this SVC build and bypass is never set. */
    final boolean canBypassIsolation;

    // Written under the `this` lock; send() and flush() read it without the lock.
    private StaticAudioChannel shared;
    /** Set once creating the shared channel has failed, so addTarget() does not retry it. */
    private boolean sharedFailed;
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Map<UUID, StaticAudioChannel> legacyChannels = new ConcurrentHashMap<>();
    private final Set<UUID> targets = ConcurrentHashMap.newKeySet();
    private BridgeConfig config = BridgeConfig.disabled();

    Listeners(VoicechatServerApi api) {
        this.api = api;
        this.multiTarget = hasMethod(VoicechatServerApi.class, "createStaticAudioChannel", UUID.class)
                && hasMethod(StaticAudioChannel.class, "addTarget", VoicechatConnection.class)
                && hasMethod(StaticAudioChannel.class, "removeTarget", VoicechatConnection.class);
        this.canBypassIsolation = hasMethod(StaticAudioChannel.class, "setBypassGroupIsolation", boolean.class);
    }

    String modeDescription() {
        return multiTarget
                ? "多目标静态通道（SVC 2.6 及以上）"
                : "每位听众一个静态通道（旧版 SVC 兼容模式）";
    }

    /** Creates the shared channel in multi-target mode. */
    synchronized void open() {
        if (!multiTarget) return; // legacy channels are created per listener
        try {
            shared = api.createStaticAudioChannel(CHANNEL_ID);
        } catch (Throwable t) {
            Log.error("创建静态音频通道失败", t);
            shared = null;
        }
        if (shared == null) {
            sharedFailed = true;
            Log.warn("SVC 没有返回静态音频通道（语音服务器可能没在运行），音乐推送不可用");
            return;
        }
        shared.setCategory(CATEGORY_ID);
        applyBypass(shared);
    }

    synchronized void configure(BridgeConfig newConfig) {
        boolean bypassChanged = newConfig.bypassGroupIsolation != config.bypassGroupIsolation;
        this.config = newConfig;
        if (bypassChanged) {
            if (shared != null) applyBypass(shared);
            for (StaticAudioChannel c : legacyChannels.values()) applyBypass(c);
        }
        // Re-sync everyone against the new config. refresh() adds and removes, so adding
        // someone to the exclusion list mid-song actually cuts them off.
        for (Player p : players.values()) refresh(p);
    }

    /**
     * A player's voice connected, possibly again. Keyed by UUID, so a reconnect updates the
     * entry rather than adding a second one. The name is resolved through {@link PlayerNames};
     * when that fails, the uuid is shown instead.
     */
    synchronized void connected(VoicechatConnection connection) {
        if (connection.getPlayer() == null) return; // not bound to a player yet — ignore
        UUID id = connection.getPlayer().getUuid();
        String name = PlayerNames.nameOf(connection.getPlayer().getPlayer());
        Player old = players.get(id);
        if (old != null && name == null) name = old.name; // reconnect: keep the name we already have

        Player p = new Player(id, connection, name);
        players.put(id, p);
        if (old != null) removeTarget(old); // drop the previous connection as a target

        boolean added = refresh(p);
        String note = "";
        if (!added) {
            note = config.excludes(p.id, p.name)
                    ? "（在排除名单里，不推送）"
                    : "（推送通道不可用，见上面的错误）";
        }
        Log.info("玩家连上语音：" + p.label() + note + "，当前听众 " + targets.size() + " 位");
    }

    /** A player's voice disconnected. Unknown ids are ignored. */
    synchronized void disconnected(UUID id) {
        Player p = players.remove(id);
        if (p == null) return;
        removeTarget(p);
        Log.info("玩家断开语音：" + p.label() + "，当前听众 " + targets.size() + " 位");
    }

    int count() { return targets.size(); }

    /** Pushes one Opus frame to every current target. */
    void send(byte[] opus) {
        if (targets.isEmpty()) return;
        if (multiTarget) {
            StaticAudioChannel c = shared;
            if (c != null && !c.isClosed()) c.send(opus);
        } else {
            for (StaticAudioChannel c : legacyChannels.values()) {
                if (!c.isClosed()) c.send(opus);
            }
        }
    }

    /** Flushes the open channels, for when a burst of frames stops. */
    void flush() {
        if (multiTarget) {
            StaticAudioChannel c = shared;
            if (c != null && !c.isClosed()) c.flush();
        } else {
            for (StaticAudioChannel c : legacyChannels.values()) {
                if (!c.isClosed()) c.flush();
            }
        }
    }

    /** The server is stopping. */
    synchronized void close() {
        // Detach every target from the shared channel before dropping it.
        if (shared != null) {
            try {
                if (!shared.isClosed()) shared.clearTargets();
            } catch (Throwable ignored) {
            }
        }
        shared = null;
        legacyChannels.clear();
        targets.clear();
        players.clear();
    }

    // ---- internals (all under the `this` lock) ----

    /** @return whether this player ends up a live target after the call */
    private boolean refresh(Player p) {
        boolean want = !config.excludes(p.id, p.name);
        boolean has = targets.contains(p.id);
        if (want && !has) addTarget(p);
        else if (!want && has) removeTarget(p);
        return targets.contains(p.id);
    }

    private void addTarget(Player p) {
        if (multiTarget) {
            if (shared == null) {
                if (!sharedFailed) open();
                if (shared == null) return;
            }
            shared.addTarget(p.connection);
            targets.add(p.id);
        } else {
            StaticAudioChannel c = createLegacyChannel(p);
            if (c != null) {
                legacyChannels.put(p.id, c);
                targets.add(p.id);
            }
        }
    }

    private void removeTarget(Player p) {
        if (!targets.remove(p.id)) return;
        if (multiTarget) {
            if (shared != null) shared.removeTarget(p.connection);
        } else {
            // A legacy channel serves one connection; forget it together with its listener.
            legacyChannels.remove(p.id);
        }
    }

    private StaticAudioChannel createLegacyChannel(Player p) {
        try {
            UUID channelId = UUID.nameUUIDFromBytes(
                    ("zalrevex_voicebridge:" + p.id).getBytes(StandardCharsets.UTF_8));
            StaticAudioChannel c = api.createStaticAudioChannel(
                    channelId, p.connection.getPlayer().getServerLevel(), p.connection);
            if (c == null) {
                Log.warn("SVC 没有为 " + p.label() + " 建立静态音频通道");
                return null;
            }
            c.setCategory(CATEGORY_ID);
            applyBypass(c);
            return c;
        } catch (Throwable t) {
            Log.error("为 " + p.label() + " 建立静态音频通道失败", t);
            return null;
        }
    }

    private void applyBypass(StaticAudioChannel c) {
        if (canBypassIsolation) c.setBypassGroupIsolation(config.bypassGroupIsolation);
    }


    /**
     * Whether the exact public method exists on this SVC build. Any failure while looking it up
     * counts as "absent".
     */
    static boolean hasMethod(Class<?> type, String name, Class<?>... params) {
        try {
            type.getMethod(name, params);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Resolves a player's username reflectively, through a {@code GameProfile} getter on the
     * platform player object, so no profile type is linked directly.
     *
     * <p>Any failure yields {@code null}, so the caller falls back to showing the uuid.</p>
     */
    static final class PlayerNames {
        private PlayerNames() {}

        static String nameOf(Object player) {
            if (player == null) {
                return null;
            }
            try {
                // Any no-arg instance method on the player object whose return type is
                // com.mojang.authlib.GameProfile, matched by class name.
                for (Method m : player.getClass().getMethods()) {
                    if (m.getParameterTypes().length == 0
                            && !Modifier.isStatic(m.getModifiers())
                            && "com.mojang.authlib.GameProfile".equals(m.getReturnType().getName())) {
                        Object profile = m.invoke(player);
                        if (profile != null) {
                            // Try both accessor names without importing GameProfile.
                            for (String getter : new String[]{"getName", "name"}) {
                                try {
                                    Object name = profile.getClass().getMethod(getter).invoke(profile);
                                    if (name instanceof String s && !s.isEmpty()) {
                                        return s;
                                    }
                                } catch (NoSuchMethodException ignored) {
                                }
                            }
                        }
                    }
                }
                return null;
            } catch (Throwable e) {
                return null; // falls back to the uuid; never crash a voice connect
            }
        }
    }
}
