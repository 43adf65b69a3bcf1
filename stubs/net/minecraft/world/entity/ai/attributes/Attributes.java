// Stand-in for the game's attribute list (Minecraft is not served here).
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    public static final Attribute MAX_HEALTH = new Attribute("max_health", 20);
    public static final Attribute MOVEMENT_SPEED = new Attribute("movement_speed", 0.7);
    public static final Attribute ATTACK_DAMAGE = new Attribute("attack_damage", 2);
    public static final Attribute ATTACK_KNOCKBACK = new Attribute("attack_knockback", 0);
    public static final Attribute ATTACK_SPEED = new Attribute("attack_speed", 4);

    private Attributes() {}
}
