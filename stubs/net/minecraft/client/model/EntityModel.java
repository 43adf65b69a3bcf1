// Stand-in for the game's EntityModel (Minecraft is not served here).
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
}
