// Stand-in for the game's chat Style (Minecraft is not served here): colour and hover only.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(ChatFormatting color, HoverEvent hoverEvent) {
    public static final Style EMPTY = new Style(null, null);

    public Style withColor(ChatFormatting c) { return new Style(c, hoverEvent); }
    public Style withHoverEvent(HoverEvent e) { return new Style(color, e); }
}
