// Stand-in for PlayerEngine's Settings (PlayerEngine is not served here): the two path settings the
// mod switches.
package com.player2.playerengine.automaton.api;

public final class Settings {
    public final Setting<Boolean> allowBreak = new Setting<>(true);
    public final Setting<Boolean> allowPlace = new Setting<>(true);

    public static final class Setting<T> {
        private volatile T value;

        Setting(T value) { this.value = value; }

        public T get() { return value; }
        public void set(T value) { this.value = value; }
    }
}
