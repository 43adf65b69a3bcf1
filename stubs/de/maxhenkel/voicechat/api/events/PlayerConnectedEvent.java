// Stand-in for the voice chat API's PlayerConnectedEvent (the voice chat API is not served here).
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;

public record PlayerConnectedEvent(VoicechatConnection getConnection) implements Event {
}
