/*
 * Mod entry point. The constructor records the mod version, registers the companion entity type
 * and attaches listeners for attributes, the join-check payload and the configuration task. It
 * then branches once on whether PlayerEngine is loaded: server hooks when it is present, a
 * placeholder entity type when it is absent. Client-only setup runs only on the client
 * distribution. create() is the factory for the companion type; it defers to serverFactory on the
 * logical server when that factory has been set.
 */
package zalrevex.companion;

import zalrevex.companion.client.ClientSetup;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ZalreVex Companion 模组入口：注册伙伴实体类型和进服检查。
 *
 * 两种装法：
 * - 带 PlayerEngine：挂上服务端钩子，能刷出、指挥伙伴；
 * - 不带：只负责显示伙伴，另外注册一个占位实体类型（见 {@link PlaceholderEntity}）。
 */
@Mod(CompanionMod.MODID)
public final class CompanionMod {

    public static final String MODID = "zalrevex_companion";
    public static final Logger LOG = LoggerFactory.getLogger(MODID);

    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, MODID);

    /**
     * Dimensions and eye height match a player. The type is tracked by clients within 10 chunks
     * and synced every 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CompanionEntity>> COMPANION =
            ENTITIES.register("companion", () -> EntityType.Builder
                    .<CompanionEntity>of(CompanionMod::create, MobCategory.MISC)
                    .sized(0.6f, 1.8f)
                    .eyeHeight(1.62f)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .build(MODID + ":companion"));

    /**
     * Stays "0.0.0" until the constructor runs; the join-rejection message reads it.
     */
    static String version = "0.0.0";
    /** 服务端用的实体工厂，由外部填入；为空时直接造普通的 CompanionEntity。 */
    static volatile EntityType.EntityFactory<CompanionEntity> serverFactory;
    /** 没装 PlayerEngine、注册了占位实体类型时为 true。 */
    static boolean placeholder;

    public CompanionMod(IEventBus modBus, ModContainer container) {
        version = container.getModInfo().getVersion().toString();
        // The deferred register must be attached to the mod bus before registry events fire,
        // otherwise COMPANION is never bound and get() fails.
        ENTITIES.register(modBus);
        modBus.addListener(CompanionMod::onAttributes);
        modBus.addListener(JoinCheck::onRegisterPayloads);
        modBus.addListener(JoinCheck::onRegisterTasks);
        // Decided once at construction; everything registered afterward depends on this flag.
        boolean engine = ModList.get().isLoaded("playerengine");
        if (engine) {
            ServerHooks.register(modBus);
        } else {
            placeholder = true;
            PlaceholderEntity.register(modBus);
        }
        // 客户端专用的初始化放在独立的类里，服务端不加载它。
        if (FMLEnvironment.dist.isClient()) {
            ClientSetup.init(modBus);
        }
        LOG.info("ZalreVex 伙伴模组 {} 已加载（{}）", version, engine ? "带 PlayerEngine：能刷出、指挥伙伴" : "没有 PlayerEngine：只负责显示伙伴，注册了 PlayerEngine 实体类型的占位");
    }

    /** 实体工厂：服务端且已填了 serverFactory 时用它，否则造普通的 CompanionEntity。 */
    static CompanionEntity create(EntityType<CompanionEntity> type, Level level) {
        // The volatile field is read once into a local so that the null check and the call see the
        // same factory.
        var f = serverFactory;
        // The client side always builds a plain CompanionEntity, even when a server factory is
        // set.
        return (f != null && !level.isClientSide()) ? f.create(type, level) : new CompanionEntity(type, level);
    }

    /** 不带 PlayerEngine 时的占位实体类型；否则为 null。 */
    public static EntityType<PlaceholderEntity> placeholderType() {
        // Both the flag and a registered holder are required; otherwise the result is null.
        return placeholder && PlaceholderEntity.TYPE != null ? PlaceholderEntity.TYPE.get() : null;
    }

    private static void onAttributes(EntityAttributeCreationEvent event) {
        // Every LivingEntity type needs an attribute set registered through this event, or the
        // game cannot create the entity.
        event.put(COMPANION.get(), CompanionEntity.createAttributes().build());
    }
}
