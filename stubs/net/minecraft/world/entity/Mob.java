// Stand-in for the game's Mob (Minecraft is not served here): equipment and a target, no AI.
package net.minecraft.world.entity;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private final NonNullList<ItemStack> hands = NonNullList.withSize(2, ItemStack.EMPTY);
    private final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    private LivingEntity target;

    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity t) { target = t; }
    public boolean isLeashed() { return false; }

    @Override public Iterable<ItemStack> getArmorSlots() { return armor; }

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        // The BODY slot holds nothing here, so reads give EMPTY and writes are dropped, unlike the
        // game's Mob, which keeps a body armor stack.
        return switch (slot.getType()) {
            case HAND -> hands.get(slot.getIndex());
            case HUMANOID_ARMOR -> armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }

    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot.getType()) {
            case HAND -> hands.set(slot.getIndex(), stack);
            case HUMANOID_ARMOR -> armor.set(slot.getIndex(), stack);
            default -> { }
        }
    }

    @Override public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
}
