/*
 * A living entity with no AI of its own, used as the companion's body. It keeps equipment in two
 * fixed lists, one for hands and one for armor. It takes the player attribute set plus its own
 * movement speed. Its tick step also advances the arm-swing animation.
 */
package zalrevex.companion;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * 伙伴本体：一个有手持物品和盔甲栏位的活实体，自己没有 AI。
 */
public class CompanionEntity extends LivingEntity {

    /** 走路的基线速度（移动速度属性）。 */
    static final double WALK_SPEED = 0.33;

    /**
     * Indexed by EquipmentSlot.getIndex(): main hand 0 and off hand 1; the armor list holds the
     * four humanoid armor slots.
     */
    private final NonNullList<ItemStack> hands = NonNullList.withSize(2, ItemStack.EMPTY);
    private final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);

    public CompanionEntity(EntityType<? extends CompanionEntity> type, Level level) {
        super(type, level);
    }

    /** 玩家的属性，外加伙伴自己的移动速度。 */
    public static AttributeSupplier.Builder createAttributes() {
        // Starting from Player attributes gives the companion player-level health, attack and the
        // other defaults; only movement speed is added on top.
        return Player.createAttributes()
                .add(Attributes.MOVEMENT_SPEED, WALK_SPEED);
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return armor;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot.getType()) {
            case HAND -> hands.get(slot.getIndex());
            case HUMANOID_ARMOR -> armor.get(slot.getIndex());
            // Any other slot type, such as the animal body slot, always reads as empty.
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot.getType()) {
            case HAND -> hands.set(slot.getIndex(), stack);
            case HUMANOID_ARMOR -> armor.set(slot.getIndex(), stack);
            // Writes to other slot types are silently dropped, which keeps the reads above
            // consistent.
            default -> {
            }
        }
    }

    @Override
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Advances the swing progress each tick so that swingArm calls actually animate on this
        // entity.
        updateSwingTime();
    }

}
