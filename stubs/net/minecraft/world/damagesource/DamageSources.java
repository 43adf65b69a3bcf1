// Stand-in for the game's DamageSources (Minecraft is not served here).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;

public class DamageSources {
    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource("mob", mob, mob); }
    public DamageSource genericKill() { return new DamageSource("genericKill", null, null); }
}
