// Stand-in for PlayerEngine's ConversationManager (PlayerEngine is not served here): the chat layer
// the mod switches off; it keeps one event queue per controller.
package com.player2.playerengine.player2api.manager;

import com.player2.playerengine.PlayerEngineController;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ConversationManager {
    private static final Map<UUID, EventQueueData> QUEUES = new ConcurrentHashMap<>();

    private ConversationManager() {}

    public static EventQueueData getOrCreateEventQueueData(PlayerEngineController c) {
        return QUEUES.computeIfAbsent(c.getEntity().getUUID(), id -> new EventQueueData());
    }

    public static void despwnCompanion(UUID id) { QUEUES.remove(id); }

    public static final class EventQueueData {
        /** The stand-in has no chat layer, so there is nothing to switch. */
        public void setEnabled(boolean enabled) {}
    }
}
