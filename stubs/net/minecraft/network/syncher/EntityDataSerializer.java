// Stand-in for the game's synched data serializer (Minecraft is not served here): names a value type.
package net.minecraft.network.syncher;

public record EntityDataSerializer<T>(Class<T> type) {
}
