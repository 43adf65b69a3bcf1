// Stand-in for the voice chat API's PlayerDisconnectedEvent (the voice chat API is not served here).
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public record PlayerDisconnectedEvent(UUID getPlayerUuid) implements Event {
}
