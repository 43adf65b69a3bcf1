// Stand-in for the voice chat API's Event (the voice chat API is not served here).
package de.maxhenkel.voicechat.api.events;

public interface Event {
}
