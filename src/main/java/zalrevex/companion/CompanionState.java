/*
 * Holds the mutable record for one companion. remember copies the name, dimension, position and
 * health from a live entity and keeps a reference to it. live() returns that reference only while
 * the entity still exists and is alive. The cached fields stay readable after the entity is gone.
 */
package zalrevex.companion;

import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/** 单只伙伴的全部活状态：身份、最后已知的位置血量（离线时凭这个显示）、当前任务、上次任务结果、卡点诊断用的参考位置。 */
final class CompanionState {

    final int id;
    final UUID uuid;
    String name;
    String owner;
    String ownerUuid;
    String tag;
    ServerCompanion entity; // 活的才有；离队/重启后空着
    String dim = "minecraft:overworld";
    double x, y, z;
    float health, maxHealth;

    // ---- 任务状态 ----
    TaskRun task; // 当前在执行的任务；null = 闲着
    JsonObject lastResult; // 上次任务的结构化结果,供 status 回查

    // ---- 卡点诊断：参考位置、记下的时间和计数 ----
    Vec3 refPos;
    long refAt;
    /**
     * Starts at -1 rather than 0.
     */
    int refCount = -1;

    // ---- 卡住 / 挖不动是否已经报过 ----
    boolean stuckReported, nodigReported;

    CompanionState(int id, UUID uuid) {
        this.id = id;
        this.uuid = uuid;
    }

    /** 实体活着：从上面刷新位置血量。 */
    void remember(ServerCompanion e) {
        // Keeps the reference as well as the snapshot, so live() can later return this entity.
        entity = e;
        name = e.getName().getString();
        dim = e.level().dimension().location().toString();
        x = e.getX();
        y = e.getY();
        z = e.getZ();
        health = e.getHealth();
        maxHealth = e.getMaxHealth();
    }

    /** 记着的实体还在且活着就返回它，否则 null。 */
    ServerCompanion live() {
        ServerCompanion e = entity;
        // A removed or dead entity yields null but is not cleared, so the last remembered position
        // and health remain usable.
        return e != null && !e.isRemoved() && e.isAlive() ? e : null;
    }

}
