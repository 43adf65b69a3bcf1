// Stand-in for the voice chat API's ServerLevel (the voice chat API is not served here): wraps the
// platform's level.
package de.maxhenkel.voicechat.api;

public record ServerLevel(Object getServerLevel) {
}
