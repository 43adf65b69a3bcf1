// Stand-in for NeoForge's PayloadRegistrar (NeoForge is not served here): records which payload
// channels the server knows.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class PayloadRegistrar {
    private static final Set<ResourceLocation> REGISTERED = ConcurrentHashMap.newKeySet();
    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    public PayloadRegistrar optional() { return new PayloadRegistrar(version, true); }

    /**
     * Records only the id, in one set shared by all registrars; codec, handler, version and
     * optional are ignored, unlike NeoForge.
     */
    public <T extends CustomPacketPayload> PayloadRegistrar configurationToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler) {
        REGISTERED.add(type.id());
        return this;
    }

    public static boolean isRegistered(ResourceLocation id) { return REGISTERED.contains(id); }
}
