/*
 * An unchecked exception for command-level failures, carrying a stable code plus a JSON object of
 * extra fields; with() adds numeric fields and returns the same instance so calls chain, and
 * badArgs builds the "bad_args" case.
 */
package zalrevex.companion;

import com.google.gson.JsonObject;

/** 命令级失败（区别于"任务失败"）：带稳定的 code 和附加字段。 */
final class OpError extends RuntimeException {

    private static final long serialVersionUID = 1L;
    final String code;
    final JsonObject extra = new JsonObject();

    OpError(String code, String message) {
        super(message);
        this.code = code;
    }

    OpError with(String k, Number v) {
        // Reusing a key replaces its earlier value.
        extra.addProperty(k, v);
        return this;
    }

    static OpError badArgs(String message) {
        return new OpError("bad_args", message);
    }
}
