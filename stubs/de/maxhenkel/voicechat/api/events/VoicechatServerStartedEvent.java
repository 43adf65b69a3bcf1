// Stand-in for the voice chat API's VoicechatServerStartedEvent (the voice chat API is not served here).
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public record VoicechatServerStartedEvent(VoicechatServerApi getVoicechat) implements Event {
}
