/*
 * Registers how the two entity types are drawn on the client: the companion as a player-shaped
 * living entity with the default player skin, and the placeholder type with a renderer that draws
 * nothing. Call init with the mod event bus before the renderer-registration event fires, because
 * the renderers are only registered when that event reaches the listener added there.
 */
package zalrevex.companion.client;

import zalrevex.companion.CompanionEntity;
import zalrevex.companion.CompanionMod;
import zalrevex.companion.PlaceholderEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * 客户端专用的初始化：注册伙伴和占位实体的渲染器。服务端不加载这个类。
 */
public final class ClientSetup {

    private ClientSetup() {}

    public static void init(IEventBus modBus) {
        // This only attaches the handler; the actual registration happens later, when the bus
        // posts RegisterRenderers.
        modBus.addListener(ClientSetup::onRegisterRenderers);
    }

    private static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // 伙伴按玩家的样子画，用默认皮肤
        event.registerEntityRenderer(CompanionMod.COMPANION.get(), CompanionRenderer::new);
        // 占位实体什么都不画
        EntityType<PlaceholderEntity> placeholder = CompanionMod.placeholderType();
        // A null placeholder type is skipped, so only the companion renderer gets registered.
        if (placeholder != null) {
            event.registerEntityRenderer(placeholder, NoopRenderer::new);
        }
    }

    /** 玩家模型的伙伴渲染器。 */
    private static final class CompanionRenderer extends LivingEntityRenderer<CompanionEntity, PlayerModel<CompanionEntity>> {
        CompanionRenderer(EntityRendererProvider.Context context) {
            // false asks for the wide-arm (non-slim) player model; 0.5f is the shadow radius.
            super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
        }

        @Override
        public ResourceLocation getTextureLocation(CompanionEntity entity) {
            // Every companion gets the same default skin, whatever entity is passed in.
            return DefaultPlayerSkin.getDefaultTexture();
        }
    }
}
