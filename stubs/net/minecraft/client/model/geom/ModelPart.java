// Stand-in for the game's ModelPart (Minecraft is not served here): a baked layer, without geometry.
package net.minecraft.client.model.geom;

public record ModelPart(ModelLayerLocation layer) {
}
