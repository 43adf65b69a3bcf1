// Stand-in for the game's DamageSource (Minecraft is not served here).
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class DamageSource {
    private final String type;
    private final Entity direct;
    private final Entity causing;

    public DamageSource(String type, Entity direct, Entity causing) {
        this.type = type;
        this.direct = direct;
        this.causing = causing;
    }

    public String type() { return type; }
    public Entity getEntity() { return causing; }
    public Entity getDirectEntity() { return direct; }

    /**
     * This stub gives plain English text; the game builds a translatable message chosen by the
     * damage type.
     */
    public Component getLocalizedDeathMessage(LivingEntity victim) {
        String name = victim.getName().getString();
        return Component.literal(causing != null ? name + " was slain by " + causing.getName().getString()
                : name + " died (" + type + ")");
    }
}
