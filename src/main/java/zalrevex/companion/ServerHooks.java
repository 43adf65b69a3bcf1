/*
 * Forwards server lifecycle, tick and death events from the NeoForge game bus to CompanionManager,
 * and sets ServerCompanion as the server entity factory when register runs.
 */
package zalrevex.companion;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 服务端钩子：服务器起停、心跳和死亡事件都转给 CompanionManager。
 */
final class ServerHooks {
    private ServerHooks() {}

    static void register(IEventBus modBus) {
        // 服务端的伙伴实体用 ServerCompanion。
        CompanionMod.serverFactory = ServerCompanion::new;

        NeoForge.EVENT_BUS.addListener(ServerHooks::onServerStarted);
        NeoForge.EVENT_BUS.addListener(ServerHooks::onServerStopping);
        NeoForge.EVENT_BUS.addListener(ServerHooks::onServerStopped);
        NeoForge.EVENT_BUS.addListener(ServerHooks::onServerTick);
        NeoForge.EVENT_BUS.addListener(ServerHooks::onLivingDeath);
    }

    private static void onServerStarted(ServerStartedEvent event) {
        // The manager starts only after the server has fully started, and receives the mod
        // version.
        CompanionManager.start(event.getServer(), CompanionMod.version);
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        // Stopping fires before the worlds shut down and stopped fires after, so the manager gets
        // both phases in that order.
        CompanionManager.stop();
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        CompanionManager.stopped();
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        // The Post phase runs once per server tick, after all levels have ticked.
        CompanionManager.tick();
    }

    private static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        CompanionManager.onLivingDeath(event.getEntity(), event.getSource());
    }
}
