/*
 * Defines a small entity with no physics and registers its type under the playerengine namespace
 * with the id custom_fishing_bobber. TYPE is only assigned inside register, so register must run
 * on the mod bus before TYPE is read. Each instance carries two synced values, an int starting at
 * 0 and a boolean starting false, and writes nothing to saves.
 */
package zalrevex.companion;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class PlaceholderEntity extends Entity {
    static final String NAMESPACE = "playerengine";
    static final String PATH = "custom_fishing_bobber";

    private static final EntityDataAccessor<Integer> HOOK = SynchedEntityData.defineId(PlaceholderEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> CAUGHT = SynchedEntityData.defineId(PlaceholderEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Null until register runs; after that the holder resolves to the built type once the entity
     * type registry fires.
     */
    static DeferredHolder<EntityType<?>, EntityType<PlaceholderEntity>> TYPE;

    public PlaceholderEntity(EntityType<? extends PlaceholderEntity> type, Level level) {
        super(type, level);
        // With noPhysics set, the entity skips collision handling as it moves.
        this.noPhysics = true;
    }

    static void register(IEventBus modBus) {
        DeferredRegister<EntityType<?>> reg = DeferredRegister.create(Registries.ENTITY_TYPE, NAMESPACE);
        // Builds a 0.25 by 0.25 box that clients track within 4 chunks, with updates sent every 5
        // ticks; noSave keeps it out of chunk saves and noSummon blocks the summon command.
        TYPE = reg.register(PATH,
                () -> (EntityType.Builder.of(PlaceholderEntity::new, MobCategory.MISC)
                        .sized(0.25f, 0.25f)
                        .clientTrackingRange(4)
                        .updateInterval(5)
                        .noSave()
                        .noSummon())
                        .build(NAMESPACE + ":" + PATH));
        reg.register(modBus);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(HOOK, 0);
        builder.define(CAUGHT, false);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag compoundTag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compoundTag) {
    }
}
