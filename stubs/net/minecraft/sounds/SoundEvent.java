// Stand-in for the game's SoundEvent (Minecraft is not served here).
package net.minecraft.sounds;

public record SoundEvent(String id) {
}
