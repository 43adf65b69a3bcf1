// Stand-in for the game's profile cache (Minecraft is not served here): the players that have joined.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class GameProfileCache {
    private final Map<String, GameProfile> profiles;

    public GameProfileCache(Map<String, GameProfile> profiles) { this.profiles = profiles; }

    public Optional<GameProfile> get(String name) {
        return Optional.ofNullable(profiles.get(name.toLowerCase(Locale.ROOT)));
    }

    public void add(GameProfile profile) { profiles.put(profile.getName().toLowerCase(Locale.ROOT), profile); }
}
