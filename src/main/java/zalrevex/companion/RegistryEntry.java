/*
 * Holds one companion's identity and last known position, and round-trips it through an NBT
 * compound. A null name or dimension is written as an empty string, so it reads back as "" rather
 * than null.
 */
package zalrevex.companion;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * 一只伙伴的身份 + 最近位置。
 */
final class RegistryEntry {
    final UUID uuid;
    int id;
    String name;
    String dim;
    double x;
    double y;
    double z;
    /** 实体所在的区块，形如 ChunkPos 的 long。 */
    long[] chunks = new long[0];

    RegistryEntry(UUID uuid) { this.uuid = uuid; }

    CompoundTag toTag() {
        CompoundTag t = new CompoundTag();
        t.putUUID("Uuid", uuid);
        t.putInt("Id", id);
        t.putString("Name", name == null ? "" : name);
        t.putString("Dim", dim == null ? "" : dim);
        t.putDouble("X", x);
        t.putDouble("Y", y);
        t.putDouble("Z", z);
        t.putLongArray("Chunks", chunks);
        return t;
    }

    static RegistryEntry fromTag(CompoundTag t) {
        // A tag without Uuid gives null instead of an entry; any other missing key reads back as
        // 0, "" or an empty array.
        if (!t.hasUUID("Uuid")) return null;
        RegistryEntry e = new RegistryEntry(t.getUUID("Uuid"));
        e.id = t.getInt("Id");
        e.name = t.getString("Name");
        e.dim = t.getString("Dim");
        e.x = t.getDouble("X");
        e.y = t.getDouble("Y");
        e.z = t.getDouble("Z");
        e.chunks = t.getLongArray("Chunks");
        return e;
    }

    /** 记录新位置；返回这次是否值得落盘。 */
    boolean update(String name, String dim, double x, double y, double z, long[] chunks) {
        // 维度、名字、区块集合变了，或移动超过 1 格，才算有变化。
        boolean changed = !dim.equals(this.dim) || !name.equals(this.name)
                || !Arrays.equals(chunks, this.chunks)
                || Math.abs(x - this.x) > 1 || Math.abs(y - this.y) > 1 || Math.abs(z - this.z) > 1;
        // 没变化就留着旧位置当基准，小步挪动才会累加到超过 1 格。
        if (!changed) return false;
        // Example: stored x is 10.0, then updates arrive at 10.8 and 11.2; the first is ignored,
        // and the second differs by 1.2 and replaces the stored values.
        this.name = name;
        this.dim = dim;
        this.x = x;
        this.y = y;
        this.z = z;
        this.chunks = chunks;
        return true;
    }
}
