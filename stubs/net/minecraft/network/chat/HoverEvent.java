// Stand-in for the game's HoverEvent (Minecraft is not served here).
package net.minecraft.network.chat;

public final class HoverEvent {
    public <T> HoverEvent(Action<T> action, T value) {}

    public static final class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>();

        private Action() {}
    }
}
