// Stand-in for the game's AttributeSupplier (Minecraft is not served here): an entity type's
// attribute values; asking for one it lacks is an error, as in the game.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

public final class AttributeSupplier {
    private final Map<Attribute, Double> values;

    private AttributeSupplier(Map<Attribute, Double> values) { this.values = Map.copyOf(values); }

    public static Builder builder() { return new Builder(); }

    public boolean hasAttribute(Attribute a) { return values.containsKey(a); }

    public double getValue(Attribute a) {
        Double v = values.get(a);
        if (v == null) throw new IllegalArgumentException("Can't find attribute " + a.id());
        return v;
    }

    public static final class Builder {
        private final Map<Attribute, Double> values = new HashMap<>();

        public Builder add(Attribute a, double value) { values.put(a, value); return this; }
        public Builder add(Attribute a) { return add(a, a.defaultValue()); }
        public AttributeSupplier build() { return new AttributeSupplier(values); }
    }
}
