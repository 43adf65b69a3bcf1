// Stand-in for PlayerEngine's Character (PlayerEngine is not served here): who the bot plays.
package com.player2.playerengine.player2api;

public record Character(String name, String shortName, String greeting, String description,
        String skinUrl, String voiceId, String[] traits) {
}
