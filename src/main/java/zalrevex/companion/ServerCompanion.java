/*
 * Server-side companion body that hands movement and actions to a PlayerEngine controller while
 * keeping its own inventory, equipment, combat and saved data. On each server tick, serverPreTick
 * runs before the vanilla tick: it registers the entity with CompanionManager once, builds the
 * controller lazily with at most three attempts, then advances interaction, items, the controller
 * and idle floating, logging errors at most once every 5 seconds. aiStep picks up nearby items,
 * and items the companion throws are tagged so it won't take them back. Death and removal are
 * reported to CompanionManager, and destroying removals also release engine state.
 */
package zalrevex.companion;

import com.player2.playerengine.PlayerEngineController;
import com.player2.playerengine.automaton.api.IBaritone;
import com.player2.playerengine.automaton.api.entity.IAutomatone;
import com.player2.playerengine.automaton.api.entity.IHungerManagerProvider;
import com.player2.playerengine.automaton.api.entity.IInteractionManagerProvider;
import com.player2.playerengine.automaton.api.entity.IInventoryProvider;
import com.player2.playerengine.automaton.api.entity.LivingEntityHungerManager;
import com.player2.playerengine.automaton.api.entity.LivingEntityInteractionManager;
import com.player2.playerengine.automaton.api.entity.LivingEntityInventory;
import com.player2.playerengine.player2api.manager.ConversationManager;
import com.player2.playerengine.util.ChunkController;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * 伙伴的服务端实体。寻路与动作交给 PlayerEngine（IAutomatone）；
 * 这里负责背包、身体和生命周期。
 */
public class ServerCompanion extends CompanionEntity implements IAutomatone, IInventoryProvider, IInteractionManagerProvider, IHungerManagerProvider {
    /** 给 PlayerEngine 用的客户端标识。 */
    static final String CLIENT_ID = "zalrevex-companion";

    /** 伙伴自己抛出的掉落物带这个标签，伙伴不再捡回。 */
    static final String DROP_TAG = "zalrevex_companion_drop";

    /** 创建控制器最多试这么多次。 */
    private static final int CONTROLLER_ATTEMPTS = 3;
    private final LivingEntityInventory inventory = new LivingEntityInventory(this);
    private final ZoneInteractionManager interactionManager = new ZoneInteractionManager(this);
    private final LivingEntityHungerManager hungerManager = new LivingEntityHungerManager();

    /** 占据感知，见 ZoneGuard。 */
    private final ZoneGuard guard = new ZoneGuard(this);

    private PlayerEngineController controller;
    /**
     * Counts attempts for this instance only; the count is not saved, so a reloaded entity gets
     * three fresh tries.
     */
    private int controllerAttempts;

    /** 控制器在第一次 tick 之后才建。 */
    private boolean ticked;

    /** 第一次 tick 时把自己登记进 CompanionManager。 */
    private boolean adopted;

    /** 上次记录 tick 错误的时间，用来节流日志。 */
    private long lastTickError;

    /** 空闲时在水里浮起的状态，由 IdleFloat 维护。 */
    private boolean floating;

    /** 伙伴的编号与归属，随存档持久化。 */
    private int companionId;
    private String owner;
    private String ownerUuid;
    private String tag;

    /** 一次性标记，不存盘。 */
    boolean freshSpawn;

    /** 已经申请过移除。 */
    boolean despawnRequested;

    public ServerCompanion(EntityType<? extends CompanionEntity> type, Level level) {
        super(type, level);
    }

    public PlayerEngineController controller() { return controller; }

    /** 占据感知。 */
    ZoneGuard guard() { return guard; }

    int companionId() { return companionId; }
    String owner() { return owner; }
    String ownerUuid() { return ownerUuid; }
    String tag() { return tag; }

    void setMeta(int companionId, String owner, String ownerUuid, String tag) {
        this.companionId = companionId;
        this.owner = owner;
        this.ownerUuid = ownerUuid;
        this.tag = tag;
    }

    // ============ IAutomatone ============

    @Override
    public LivingEntityInventory getLivingInventory() { return inventory; }

    @Override
    public LivingEntityInteractionManager getInteractionManager() { return interactionManager; }

    @Override
    public LivingEntityHungerManager getHungerManager() { return hungerManager; }

    // ============ 心跳 ============

    @Override
    public void tick() {
        // Server work runs only while the entity is alive and before super.tick, so a dead
        // companion stops driving the engine.
        if (!level().isClientSide && isAlive()) serverPreTick();
        super.tick();
    }

    private void serverPreTick() {
        // Set before ensureController, which refuses to build until this flag is true, so the
        // controller appears during the first server tick.
        ticked = true;
        attackStrengthTicker++; // 攻击节拍要我们自己推进，没有真人干这活
        if (!adopted) { adopted = true; CompanionManager.adopt(this); }
        ensureController();
        interactionManager.update();
        // 假人不会走玩家的 inventoryTick，物品更新要自己推进。
        inventory.updateItems();

        // A controller tick that throws is caught, so the floating and head-rotation steps below
        // still run.
        if (controller != null) {
            try {
                controller.serverTick();
            } catch (Throwable t) {
                tickError("PlayerEngine 的 tick 出错", t);
            }
        }

        // 空闲时在水里浮起来。
        try { floating = IdleFloat.tick(this, controller, floating); }
        catch (Throwable t) { tickError("空闲时在水里浮起来出错", t); }

        // 头永远跟着身子转。
        setYHeadRot(getYRot());
    }

    /** 按 5 秒节流记录 tick 错误的堆栈。 */
    private void tickError(String what, Throwable t) {
        // lastTickError starts at 0, so the first error is always logged; later errors within 5000
        // ms of the last logged one are dropped.
        long now = System.currentTimeMillis();
        if (now - lastTickError > 5000) {
            lastTickError = now;
            CompanionManager.LOG.error(what + "（5 秒内只记一次）", t);
        }
    }

    /**
     * controller 为 null 时在这儿建；失败可以再试，但总次数封顶。
     */
    boolean ensureController() {
        if (controller != null) return true;
        // Client instances, entities that have not ticked yet, and entities that have used all
        // three attempts get false without a try.
        if (level().isClientSide || !ticked || controllerAttempts >= CONTROLLER_ATTEMPTS) return false;

        // The attempt is counted before the try, so a failed creation uses it up; after three
        // exceptions the counter sits at 3 and no further attempt is made.
        controllerAttempts++;
        try {
            controller = createController();
            CompanionManager.LOG.info("伙伴「{}」的 PlayerEngine 控制器已创建（不登录 Player2，对话层已关闭）",
                    getName().getString());
            return true;
        } catch (Throwable t) {
            CompanionManager.LOG.error("创建 PlayerEngine 控制器失败（第 " + controllerAttempts + " 次）", t);
            return false;
        }
    }

    private PlayerEngineController createController() {
        String name = getName().getString();
        // The display name is read once here, when the controller is built, and fills both name
        // fields of the character.
        com.player2.playerengine.player2api.Character character = new com.player2.playerengine.player2api.Character("zalrevex-companion", name, name, "", "ZalreVex companion", "", new String[0]);
        PlayerEngineController c = new PlayerEngineController(IBaritone.KEY.get(this), character, CLIENT_ID, null);
        // 关掉对话层的事件队列，也不登记为 API 服务。
        ConversationManager.getOrCreateEventQueueData(c).setEnabled(false);
        PlayerEngineController.staticAPIServices.remove(getUUID());
        c.setShouldDefendFromHostiles(true);
        // ZoneGuard installs its avoiders on the new controller before the controller is returned
        // and first ticked.
        guard.ensureAvoiders(c);
        return c;
    }

    @Override
    public void aiStep() {
        // Movement speed is refreshed from the attribute on every step, so attribute modifiers
        // apply before the vanilla movement in super.aiStep.
        if (!level().isClientSide) setSpeed((float) getAttributeValue(Attributes.MOVEMENT_SPEED));
        super.aiStep();
        if (!level().isClientSide && isAlive()) pickUpItems();
    }

    /**
     * 该不该被伙伴收进包里：带 DROP_TAG 的、玩家或伙伴扔出的都不收。
     */
    private static boolean mayPickUp(ItemEntity item) {
        if (item.getTags().contains(DROP_TAG)) return false;
        Entity owner = item.getOwner();
        // An item with no owner, or with an owner that is neither a player nor a companion, may be
        // picked up.
        return !(owner instanceof Player) && !(owner instanceof CompanionEntity);
    }

    /**
     * 伙伴抛出的掉落物打上 DROP_TAG；同维度有接收的玩家时朝 ta 抛过去。
     */
    @Override
    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        // super returns null when no item entity was spawned; only a real server-side item is
        // tagged and aimed.
        ItemEntity item = super.spawnAtLocation(stack, yOffset);
        if (item != null && !level().isClientSide) {
            item.setThrower(this);
            item.addTag(DROP_TAG);
            CompanionManager.noteThrown(this, item.getItem());
            ServerPlayer to = CompanionManager.giveTarget(this);
            // The item is aimed only when the receiver is in this same level; a receiver in
            // another dimension leaves the default drop motion.
            if (to != null && to.level() == level()) {
                item.setTarget(to.getUUID());
                // Only horizontal distance counts, and speed is d/14 capped at 0.5, with a fixed
                // 0.25 upward push. For example, a player 3.5 blocks away gives speed 0.25, 7 or
                // more blocks gives 0.5, and within 0.5 blocks the default motion is kept.
                double dx = to.getX() - item.getX(), dz = to.getZ() - item.getZ(), d = Math.sqrt(dx * dx + dz * dz);
                if (d > 0.5) {
                    double speed = Math.min(0.5, d / 14.0);
                    item.setDeltaMovement(dx / d * speed, 0.25, dz / d * speed);
                }
            }
        }
        return item;
    }

    private void pickUpItems() {
        // Searches the hitbox grown by 1 block horizontally and 0.5 vertically on each side.
        List<ItemEntity> items = level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1.0, 0.5, 1.0));
        for (ItemEntity item : items) {
            if (item.isRemoved() || item.hasPickUpDelay() || !mayPickUp(item)) continue;
            ItemStack stack = item.getItem();
            int before = stack.getCount();
            // 用副本试着装进背包，装不下的留在地上。
            ItemStack rest = stack.copy();
            // Example: a ground stack of 64 with room for 40 leaves rest at 24, so 40 are taken
            // and the ground stack becomes 24; a false return leaves the ground item untouched.
            if (!inventory.insertStack(rest)) continue;
            int taken = before - rest.getCount();
            if (taken <= 0) continue;
            // take is called with the taken count before the ground item is discarded or shrunk.
            take(item, taken);
            if (rest.isEmpty()) item.discard();
            else item.setItem(rest);
        }
    }

    // ============ 攻击 ============

    public boolean doHurtTarget(Entity target) {
        // A refused target still resets the cooldown, so a disallowed swing costs the same wait as
        // a real one.
        if (!AttackTask.mayHit(this, target)) { resetAttackCooldown(); return false; }

        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        DamageSource source = damageSources().mobAttack(this);
        ItemStack weapon = getMainHandItem();
        // Enchantment changes to damage need a ServerLevel; on any other level the raw attribute
        // value is used.
        if (level() instanceof ServerLevel level) damage = EnchantmentHelper.modifyDamage(level, weapon, target, source, damage);

        boolean hurt = target.hurt(source, damage);
        if (hurt) {
            // Base knockback is 0 when the attribute is missing, and enchantments may still raise
            // it.
            float knockback = getAttributes().hasAttribute(Attributes.ATTACK_KNOCKBACK) ? (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK) : 0;
            if (level() instanceof ServerLevel level) knockback = EnchantmentHelper.modifyKnockback(level, weapon, target, source, knockback);
            if (knockback > 0 && target instanceof LivingEntity living) {
                // 沿自己面朝的方向把目标击退。
                living.knockback(knockback * 0.5f, Mth.sin(getYRot() * 0.017453292f), -Mth.cos(getYRot() * 0.017453292f));
                // After a knockback hit, the companion's own horizontal speed drops to 60 percent
                // while vertical speed is unchanged.
                setDeltaMovement(getDeltaMovement().multiply(0.6, 1, 0.6));
            }
            if (level() instanceof ServerLevel level) EnchantmentHelper.doPostAttackEffects(level, target, source);
            setLastHurtMob(target);
            playSound(SoundEvents.PLAYER_ATTACK_STRONG, 1f, 1f);
        }
        resetAttackCooldown();
        return hurt;
    }

    /**
     * 按攻速重置攻击节拍。
     */
    private void resetAttackCooldown() {
        // Attack speed defaults to 4.0 without the attribute and is floored at 0.5 before
        // dividing. For example, speed 4.0 gives a delay of 5 and a ticker of 0; speed 1.6 gives
        // 12.5, rounded to 13, and a ticker of -8; speed 0.2 is raised to 0.5, giving 40 and -35.
        // Because the result is capped at 0 and serverPreTick adds one per tick, the ticker needs
        // delay minus 5 ticks to climb back to 0.
        double speed = getAttributes().hasAttribute(Attributes.ATTACK_SPEED) ? getAttributeValue(Attributes.ATTACK_SPEED) : 4.0;
        int delay = (int) Math.round(20 / Math.max(0.5, speed));
        attackStrengthTicker = Math.min(0, 5 - delay);
    }

    /**
     * Both the causing entity and the direct entity are checked, so a projectile shot by a player
     * is blocked as well as a melee hit.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // 玩家伤不到伙伴；其他伤害照常。
        if (source.getEntity() instanceof Player
                || source.getDirectEntity() instanceof Player) return false;
        return super.hurt(source, amount);
    }

    // ============ 装备 ============

    @Override
    public Iterable<ItemStack> getArmorSlots() { return inventory.armor; }

    public Iterable<ItemStack> getHandSlots() { return List.of(getMainHandItem(), getOffhandItem()); }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot.getType()) {
            // The main hand reads the inventory's main-hand stack and the off hand reads offHand
            // index 0; any slot type other than hands and humanoid armor reads as empty.
            case HAND -> slot == EquipmentSlot.MAINHAND ? inventory.getMainHandStack() : inventory.offHand.get(0);
            case HUMANOID_ARMOR -> inventory.armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        verifyEquippedItem(stack);
        ItemStack old;
        switch (slot.getType()) {
            case HAND -> {
                if (slot != EquipmentSlot.MAINHAND) {
                    old = inventory.offHand.set(0, stack);
                    break;
                }
                // The main-hand stack is written into the main list at the selected slot index.
                int sel = inventory.selectedSlot;
                // 选中栏位不在快捷栏内时跳过。
                if (!LivingEntityInventory.isValidHotbarIndex(sel)) return;
                old = inventory.main.set(sel, stack);
            }
            case HUMANOID_ARMOR -> old = inventory.armor.set(slot.getIndex(), stack);
            default -> { return; }
        }
        // onEquipItem gets the replaced stack and the new one, and only after the write has
        // happened.
        onEquipItem(slot, old, stack);
    }

    // ============ 持久化 ============

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.writeNbt(registryAccess(), new ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selectedSlot);
        // 伙伴的元数据放在 ZalreVex 复合标签里。
        CompoundTag md = new CompoundTag();
        md.putInt("Id", companionId);
        if (owner != null) md.putString("Owner", owner);
        if (ownerUuid != null) md.putString("OwnerUuid", ownerUuid);
        if (this.tag != null) md.putString("Tag", this.tag);
        tag.put("ZalreVex", md);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing Inventory key gives an empty list and a missing ZalreVex key an empty
        // compound, so such a save loads with id 0 and a null owner, owner UUID and tag.
        inventory.readNbt(registryAccess(), tag.getList("Inventory", Tag.TAG_COMPOUND));
        inventory.selectedSlot = tag.getInt("SelectedItemSlot");
        CompoundTag md = tag.getCompound("ZalreVex");
        companionId = md.getInt("Id");
        owner = md.contains("Owner") ? md.getString("Owner") : null;
        ownerUuid = md.contains("OwnerUuid") ? md.getString("OwnerUuid") : null;
        this.tag = md.contains("Tag") ? md.getString("Tag") : null;
    }

    // ============ 死亡 / 撤离 ============

    /** 死亡时把整个背包掉出来。 */
    @Override
    protected void dropEquipment() {
        inventory.dropAll();
    }

    /**
     * 死亡之外主动把整个背包吐出来。
     */
    void dropAllItems() {
        inventory.dropAll();
    }

    /**
     * 死亡后交给 CompanionManager 处理。
     */
    @Override
    public void die(DamageSource source) {
        // super.die runs first, so CompanionManager is told after vanilla death handling, and only
        // on the server.
        super.die(source);
        if (!level().isClientSide) CompanionManager.onDied(this, source);
    }

    /**
     * Engine state is released only for destroying removals or dimension changes, so a plain chunk
     * unload keeps it; CompanionManager hears of every server-side removal before super.remove
     * runs.
     */
    @Override
    public void remove(RemovalReason reason) {
        // 被销毁或换维度时释放引擎占用的状态。
        if (!level().isClientSide && (reason.shouldDestroy() || reason == RemovalReason.CHANGED_DIMENSION)) releaseEngine();
        if (!level().isClientSide) CompanionManager.onRemoved(this, reason);
        super.remove(reason);
    }

    /**
     * 释放引擎状态：停掉控制器、注销登记、卸掉周围的强加载区块。
     */
    private void releaseEngine() {
        if (controller != null) {
            try {
                // An error while stopping is logged as a warning without its stack trace, and
                // cleanup continues.
                controller.stop();
            } catch (Throwable t) {
                CompanionManager.LOG.warn("停止 PlayerEngine 控制器时出错：{}", t.toString());
            }
        }

        UUID id = getUUID();
        PlayerEngineController.unregisterFromGlobalRegistry(id);
        ConversationManager.despwnCompanion(id);
        if (level() instanceof ServerLevel sl) {
            // Covers the 3 by 3 block of chunks centred on the entity's chunk at removal, passing
            // each chunk to ChunkController.unload four times.
            ChunkPos c = chunkPosition();
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    for (int k = 0; k < 4; k++) {
                        ChunkController.instance.unload(sl, id, c.x + dx, c.z + dz);
                    }
        }
    }
}
