/*
 * Holds an immutable list of named, axis-aligned block boxes, each tied to a dimension string. It
 * answers two questions: which box a block position falls in, by inclusive integer bounds, and
 * which box in the same dimension is closest to a continuous position, by squared distance to the
 * box's outer faces. Both lookups scan the list in order, so when boxes overlap, find() returns
 * whichever one was listed first.
 */
package zalrevex.companion.net;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 一份方块区域表，外加查表和量距：单个位置落在哪块里、离最近的一块有多远。
 */
public final class Zones {

    /**
     * Shared empty table: find() and nearest() return null, and distanceSq() returns
     * Double.MAX_VALUE.
     */
    public static final Zones NONE = new Zones(Collections.emptyList());

    /**
     * 一块轴对齐方块区域，端点已经整理成了最小/最大角。
     */
    public static final class Zone {

        public final String name;
        public final String dim;
        public final int minX;
        public final int minY;
        public final int minZ;
        public final int maxX;
        public final int maxY;
        public final int maxZ;

        /**
         * The corners may come in any order; for example, x1 = 5 and x2 = 2 still give minX 2 and
         * maxX 5.
         */
        public Zone(String name, String dim, int x1, int y1, int z1, int x2, int y2, int z2) {
            this.name = name;
            this.dim = dim;
            this.minX = Math.min(x1, x2);
            this.minY = Math.min(y1, y2);
            this.minZ = Math.min(z1, z2);
            this.maxX = Math.max(x1, x2);
            this.maxY = Math.max(y1, y2);
            this.maxZ = Math.max(z1, z2);
        }

        /** 方块坐标落在这块里头（两个角及中间一律算在里面）。 */
        public boolean contains(String dim, int x, int y, int z) {
            // The dimension must match exactly by equals, and the bounds are inclusive at both
            // ends, so a zone from 2 to 5 holds blocks 2, 3, 4 and 5.
            return this.dim.equals(dim)
                    && x >= minX && x <= maxX
                    && y >= minY && y <= maxY
                    && z >= minZ && z <= maxZ;
        }

        /** 连续坐标到区域外框 {@code [min, max+1]} 的平方距离；在框内为 0。 */
        public double distanceSq(double x, double y, double z) {
            // The far face is max+1 because block max spans max to max+1; with minX 2 and maxX 5,
            // x = 1.5 gives 0.5, x = 5.9 gives 0, and x = 7 gives 1.
            double dx = x < minX ? minX - x : (x > maxX + 1 ? x - maxX - 1 : 0);
            double dy = y < minY ? minY - y : (y > maxY + 1 ? y - maxY - 1 : 0);
            double dz = z < minZ ? minZ - z : (z > maxZ + 1 ? z - maxZ - 1 : 0);
            return dx * dx + dy * dy + dz * dz;
        }

        @Override
        public String toString() {
            return name + "（" + dim + " "
                    + minX + " " + minY + " " + minZ + " → "
                    + maxX + " " + maxY + " " + maxZ + "）";
        }
    }

    private final List<Zone> zones;

    public Zones(List<Zone> zones) {
        // The list is copied before being wrapped, so later changes to the caller's list do not
        // reach this table.
        this.zones = Collections.unmodifiableList(new ArrayList<>(zones));
    }

    public List<Zone> all() {
        return zones;
    }

    public boolean isEmpty() {
        return zones.isEmpty();
    }

    /** 方块坐标所在的第一块；都不在就是 {@code null}。 */
    public Zone find(String dim, int x, int y, int z) {
        for (Zone zone : zones) {
            if (zone.contains(dim, x, y, z)) {
                return zone;
            }
        }
        return null;
    }

    /** 离这个连续坐标最近的一块；同维度没有就是 {@code null}。 */
    public Zone nearest(String dim, double x, double y, double z) {
        Zone best = null;
        double bestD = Double.MAX_VALUE;
        for (Zone zone : zones) {
            if (!zone.dim.equals(dim)) {
                continue;
            }
            double d = zone.distanceSq(x, y, z);
            // Strict less-than keeps the earlier zone when two zones tie.
            if (d < bestD) {
                bestD = d;
                best = zone;
            }
        }
        return best;
    }

    /** 最近一块的平方距；同维度没有就是 {@link Double#MAX_VALUE}。 */
    public double distanceSq(String dim, double x, double y, double z) {
        Zone zone = nearest(dim, x, y, z);
        // Computes the distance again for the zone that nearest() picked.
        return zone == null ? Double.MAX_VALUE : zone.distanceSq(x, y, z);
    }
}
