// Stand-in for the game's LivingEntity (Minecraft is not served here): attributes, health, damage,
// death (posting NeoForge's LivingDeathEvent, as the loader's patch does) and who hurt whom.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeSupplier attributes;
    private float health;
    private boolean dead;
    protected int attackStrengthTicker;
    protected boolean jumping;
    private float speed;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes = DefaultAttributes.getSupplier(type);
        health = getMaxHealth();
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public abstract Iterable<ItemStack> getArmorSlots();
    public abstract ItemStack getItemBySlot(EquipmentSlot slot);
    public abstract void setItemSlot(EquipmentSlot slot, ItemStack stack);
    public abstract HumanoidArm getMainArm();

    public AttributeSupplier getAttributes() { return attributes; }
    public double getAttributeValue(Attribute attribute) { return attributes.getValue(attribute); }

    public float getHealth() { return health; }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public boolean isDeadOrDying() { return health <= 0; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0; }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isRemoved() || dead || amount <= 0) return false;
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            lastHurtByMobTimestamp = tickCount;
        }
        // Damage comes straight off health here, with no armor, effects or invulnerability ticks,
        // unlike the game, which reduces it and blocks repeated hits first.
        health = Math.max(0, health - amount);
        if (health <= 0) {
            // The event's result is ignored here, so a canceled LivingDeathEvent still lets the
            // entity die, unlike NeoForge, where canceling it stops the death.
            NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source));
            die(source);
        }
        return true;
    }

    @Override public void kill() { hurt(damageSources().genericKill(), Float.MAX_VALUE); }

    public void die(DamageSource source) {
        if (dead) return;
        dead = true;
        dropEquipment();
    }

    protected void dropEquipment() {}

    /** Ticks the entity; a dead one is taken out of the world. */
    @Override
    public void tick() {
        super.tick();
        // A dead entity is removed on its next tick here, unlike the game, which runs a
        // twenty-tick death animation first.
        if (isDeadOrDying()) {
            remove(RemovalReason.KILLED);
            return;
        }
        aiStep();
    }

    public void aiStep() {}
    protected void updateSwingTime() {}

    public float getSpeed() { return speed; }
    public void setSpeed(float s) { speed = s; }
    public void setJumping(boolean j) { jumping = j; }
    public void setYHeadRot(float r) {}

    public void knockback(double strength, double x, double z) {
        Vec3 d = new Vec3(x, 0, z);
        double len = Math.sqrt(x * x + z * z);
        if (len > 0) setDeltaMovement(-d.x / len * strength, 0.4, -d.z / len * strength);
    }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public void setLastHurtMob(Entity e) {}
    public LivingEntity getKillCredit() { return lastHurtByMob; }

    /** Melee attack on the target; plain living entities have none. */
    public boolean doHurtTarget(Entity target) { return false; }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public void take(Entity item, int count) {}
    protected void verifyEquippedItem(ItemStack stack) {}
    public void onEquipItem(EquipmentSlot slot, ItemStack oldItem, ItemStack newItem) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) health = tag.getFloat("Health");
    }
}
