// Stand-in for the game's OwnableEntity (Minecraft is not served here).
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID getOwnerUUID();
}
