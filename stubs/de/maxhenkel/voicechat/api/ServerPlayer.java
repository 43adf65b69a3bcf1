// Stand-in for the voice chat API's ServerPlayer (the voice chat API is not served here): wraps the
// platform's player.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public record ServerPlayer(UUID getUuid, Object getPlayer, ServerLevel getServerLevel) {
}
