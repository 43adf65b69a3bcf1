// Stand-in for the voice chat API's ForgeVoicechatPlugin (the voice chat API is not served here):
// marks the class the voice chat mod loads as a plugin on Forge and NeoForge.
package de.maxhenkel.voicechat.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ForgeVoicechatPlugin {
}
