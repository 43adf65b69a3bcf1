// Stand-in for the game's ItemEntity (Minecraft is not served here): a stack on the ground with a
// pick-up delay, a thrower and an optional target player; it flies where it was thrown and lands.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private UUID thrower;
    private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        item = stack;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setThrower(Entity e) { thrower = e.getUUID(); }
    public void setTarget(UUID player) { target = player; }
    public UUID getTarget() { return target; }

    /** Whoever threw it, while they are in this level. */
    public Entity getOwner() { return thrower == null ? null : level().getEntity(thrower); }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0) pickupDelay--;
        if (item.isEmpty()) { discard(); return; }
        Vec3 d = getDeltaMovement();
        // Motion here only stops at the heightmap top of the current column, with no block
        // collision, despawn age or merging of stacks, unlike the game.
        double ground = level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, getBlockX(), getBlockZ());
        double ny = Math.max(ground, getY() + d.y);
        setPos(getX() + d.x, ny, getZ() + d.z);
        setDeltaMovement(ny <= ground ? Vec3.ZERO : new Vec3(d.x * 0.98, d.y - 0.04, d.z * 0.98));
    }

    private int getBlockX() { return blockPosition().getX(); }
    private int getBlockZ() { return blockPosition().getZ(); }

    /**
     * Only the stack and thrower are saved here; the game also keeps age, pick-up delay and the
     * target player.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("Item", item.save(new CompoundTag()));
        if (thrower != null) tag.putUUID("Thrower", thrower);
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        item = ItemStack.parseOptional(tag.getCompound("Item"));
        thrower = tag.hasUUID("Thrower") ? tag.getUUID("Thrower") : null;
    }
}
