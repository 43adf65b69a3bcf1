// Stand-in for the voice chat API's VoicechatServerStoppedEvent (the voice chat API is not served here).
package de.maxhenkel.voicechat.api.events;

public record VoicechatServerStoppedEvent() implements Event {
}
