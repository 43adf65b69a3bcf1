/*
 * Runs at the start of Forge's server-side handling of a client's mod-list reply, before the
 * original code. If JoinCheck finds the required channels missing, it marks the packet handled,
 * rejects the connection and skips the original handler.
 */
package zalrevex.companion.mixin;

import java.util.function.Supplier;

import zalrevex.companion.JoinCheck;

import net.minecraftforge.network.HandshakeHandler;
import net.minecraftforge.network.HandshakeMessages;
import net.minecraftforge.network.NetworkEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * With require = 0, a missing target method does not fail mixin loading, and this check is simply
 * absent.
 */
@Mixin(value = HandshakeHandler.class, remap = false)
public abstract class HandshakeHandlerMixin {
    // Rejects the login when the client's mod list lacks the companion mod's channels.
    @Inject(method = "handleClientModListOnServer", at = @At(value = "HEAD"), cancellable = true, require = 0, remap = false)
    private void zalrevex_companion$checkMod(HandshakeMessages.C2SModListReply reply, Supplier<NetworkEvent.Context> ctx, CallbackInfo info) {
        if (!JoinCheck.hasMod(reply.getChannels())) {
            // The original handler will not run after cancelling, so the packet is marked handled
            // here instead.
            ctx.get().setPacketHandled(true);
            JoinCheck.rejectLogin(ctx.get().getNetworkManager());
            // Cancelling skips the original body, so a rejected client's mod list is never
            // processed.
            info.cancel();
        }
    }
}
