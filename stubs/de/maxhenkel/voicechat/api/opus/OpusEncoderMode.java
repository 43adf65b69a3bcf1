// Stand-in for the voice chat API's OpusEncoderMode (the voice chat API is not served here).
package de.maxhenkel.voicechat.api.opus;

public enum OpusEncoderMode { VOIP, AUDIO, RESTRICTED_LOWDELAY }
