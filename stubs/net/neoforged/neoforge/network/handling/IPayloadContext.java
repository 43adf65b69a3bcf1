// Stand-in for NeoForge's payload context (NeoForge is not served here).
package net.neoforged.neoforge.network.handling;

public interface IPayloadContext {
}
