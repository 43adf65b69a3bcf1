// Stand-in for the game's Player (Minecraft is not served here): a profile and equipment.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final NonNullList<ItemStack> slots = NonNullList.withSize(6, ItemStack.EMPTY);

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        setUUID(profile.getId());
    }

    public static AttributeSupplier.Builder createAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH, 20)
                .add(Attributes.ATTACK_DAMAGE, 1)
                .add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED, 4);
    }

    public GameProfile getGameProfile() { return profile; }
    @Override public Component getName() { return Component.literal(profile.getName()); }

    @Override public Iterable<ItemStack> getArmorSlots() { return slots.subList(2, 6); }
    /**
     * Hands and armor share one list in enum order, and BODY (ordinal 6) wraps onto the main hand;
     * the game's Player reads these from its inventory.
     */
    @Override public ItemStack getItemBySlot(EquipmentSlot slot) { return slots.get(slot.ordinal() % 6); }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) { slots.set(slot.ordinal() % 6, stack); }
    @Override public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
}
