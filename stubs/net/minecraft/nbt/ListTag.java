// Stand-in for the game's ListTag (Minecraft is not served here): tags of one type in order.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public final class ListTag implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override public byte getId() { return TAG_LIST; }

    public boolean add(Tag t) {
        if (!list.isEmpty() && list.get(0).getId() != t.getId()) throw new UnsupportedOperationException("Mixed list");
        return list.add(t);
    }

    public int size() { return list.size(); }
    public boolean isEmpty() { return list.isEmpty(); }
    public Tag get(int i) { return list.get(i); }
    public int getElementType() { return list.isEmpty() ? 0 : list.get(0).getId(); }

    public CompoundTag getCompound(int i) {
        // A negative index throws here, unlike the game's ListTag, which returns an empty
        // compound.
        return i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    @Override public String toString() { return list.toString(); }
}
