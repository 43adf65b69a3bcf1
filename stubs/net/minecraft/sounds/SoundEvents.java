// Stand-in for the game's sound list (Minecraft is not served here).
package net.minecraft.sounds;

public final class SoundEvents {
    public static final SoundEvent PLAYER_ATTACK_STRONG = new SoundEvent("minecraft:entity.player.attack.strong");

    private SoundEvents() {}
}
