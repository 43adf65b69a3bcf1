/*
 * Records one running task for a companion and turns it into JSON; the start time is taken when
 * the object is built.
 */
package zalrevex.companion;

import com.google.gson.JsonObject;

/**
 * 一个在跑的任务。
 */
final class TaskRun {
    final long id; final int companion; final String op; final JsonObject args;
    final int timeout; final long startedAt = System.currentTimeMillis();
    final String command;
    /** take 的物品名 / 数量。 */
    String item; int want;
    /** 任务开始前背包里同物品的数量。 */
    int before;
    /** drop 扔出的物品个数。 */
    int thrown;
    String player;
    AttackTask attack;
    boolean done;

    TaskRun(long id, int companion, String op, JsonObject args, int timeout, String command) {
        this.id = id; this.companion = companion; this.op = op; this.args = args;
        this.timeout = timeout; this.command = command;
    }
    /**
     * A timeout of 0 or less means no deadline and returns 0; for example, a timeout of 30 gives
     * startedAt plus 30000 ms.
     */
    long deadline() { return timeout <= 0 ? 0 : startedAt + timeout * 1000L; }

    JsonObject json() {
        JsonObject o = new JsonObject();
        o.addProperty("id", id); o.addProperty("companion", companion); o.addProperty("op", op);
        // args is deep-copied so later edits to the returned object do not change this task's
        // arguments.
        o.add("args", args.deepCopy()); o.addProperty("timeout", timeout); o.addProperty("startedAt", startedAt);
        // command 为 null 时不写这个字段。
        if (command != null) o.addProperty("command", command);
        return o;
    }
}
