// Stand-in for the game's CompoundTag (Minecraft is not served here): named tags, read back with
// the same defaults as the game (0, "", empty) when a key is missing or of another type.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override public byte getId() { return TAG_COMPOUND; }

    public Tag put(String key, Tag tag) { return tags.put(key, tag); }
    public Tag get(String key) { return tags.get(key); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public void remove(String key) { tags.remove(key); }

    public void putInt(String key, int v) { value(key, TAG_INT, v); }
    public void putFloat(String key, float v) { value(key, TAG_FLOAT, v); }
    public void putDouble(String key, double v) { value(key, TAG_DOUBLE, v); }
    public void putString(String key, String v) { value(key, TAG_STRING, v); }
    public void putLongArray(String key, long[] v) { value(key, TAG_LONG_ARRAY, v.clone()); }
    public void putBoolean(String key, boolean v) { putInt(key, v ? 1 : 0); }

    public void putUUID(String key, UUID id) {
        putLongArray(key, new long[] {id.getMostSignificantBits(), id.getLeastSignificantBits()});
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof ValueTag v && v.value() instanceof long[] a && a.length == 2;
    }

    public UUID getUUID(String key) {
        long[] a = getLongArray(key);
        return new UUID(a[0], a[1]);
    }

    public int getInt(String key) { return ((Number) get(key, TAG_INT, 0)).intValue(); }
    public float getFloat(String key) { return ((Number) get(key, TAG_FLOAT, 0f)).floatValue(); }
    public double getDouble(String key) { return ((Number) get(key, TAG_DOUBLE, 0d)).doubleValue(); }
    public String getString(String key) { return (String) get(key, TAG_STRING, ""); }
    public long[] getLongArray(String key) { return ((long[]) get(key, TAG_LONG_ARRAY, new long[0])).clone(); }
    public boolean getBoolean(String key) { return getInt(key) != 0; }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** The list under key when its elements are of the given type (or it is empty), else an empty one. */
    public ListTag getList(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == type)) return l;
        return new ListTag();
    }

    private void value(String key, int type, Object v) { tags.put(key, new ValueTag((byte) type, v)); }

    private Object get(String key, int type, Object fallback) {
        return tags.get(key) instanceof ValueTag v && v.getId() == type ? v.value() : fallback;
    }

    @Override public String toString() { return tags.toString(); }
}
