// Part of the NBT stand-in (Minecraft is not served here): one value of a plain type.
package net.minecraft.nbt;

record ValueTag(byte getId, Object value) implements Tag {
}
