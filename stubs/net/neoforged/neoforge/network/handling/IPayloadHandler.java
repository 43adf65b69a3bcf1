// Stand-in for NeoForge's payload handler (NeoForge is not served here).
package net.neoforged.neoforge.network.handling;

public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
