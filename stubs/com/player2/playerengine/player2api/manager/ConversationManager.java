// Stand-in for PlayerEngine's ConversationManager (PlayerEngine is not served here): the chat layer
// the mod switches off. The stand-in has no chat layer, so its event queues hold nothing.
package com.player2.playerengine.player2api.manager;

import com.player2.playerengine.PlayerEngineController;

import java.util.UUID;

public final class ConversationManager {
    private ConversationManager() {}

    public static EventQueueData getOrCreateEventQueueData(PlayerEngineController c) { return new EventQueueData(); }

    public static void despwnCompanion(UUID id) {}

    public static final class EventQueueData {
        public void setEnabled(boolean enabled) {}
    }
}
