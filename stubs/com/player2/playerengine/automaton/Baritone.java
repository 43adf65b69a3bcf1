// Stand-in for PlayerEngine's Baritone (PlayerEngine is not served here).
package com.player2.playerengine.automaton;

import com.player2.playerengine.automaton.api.IBaritone;
import com.player2.playerengine.automaton.api.Settings;
import com.player2.playerengine.automaton.behavior.PathingBehavior;

import net.minecraft.world.entity.LivingEntity;

public class Baritone implements IBaritone {
    private final LivingEntity entity;
    private final Settings settings = new Settings();
    private final AdditionalBaritoneSettings extra = new AdditionalBaritoneSettings();
    private final InputOverrideHandler input = new InputOverrideHandler();
    private final PathingBehavior pathing = new PathingBehavior(this);

    public Baritone(LivingEntity entity) { this.entity = entity; }

    @Override public PathingBehavior getPathingBehavior() { return pathing; }
    @Override public LivingEntity getEntityContext() { return entity; }
    @Override public InputOverrideHandler getInputOverrideHandler() { return input; }
    @Override public Settings settings() { return settings; }
    public AdditionalBaritoneSettings extraSettings() { return extra; }
}
