/*
 * Small JSON helpers built on one shared Gson. str prints elements with explicit nulls. event
 * starts an object carrying an "event" field. orNull maps a null string to JSON null. round keeps
 * one decimal place. fromJava converts plain Java values, including nested lists and maps, into
 * Gson elements.
 */
package zalrevex.companion;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Map;

/** JSON 小工具。Gson 是 Minecraft 自带的。统一 serializeNulls — null 必须是显式 null。 */
final class Json {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private Json() {}

    static String str(JsonElement j) {
        return GSON.toJson(j);
    }

    static JsonObject event(String type) {
        JsonObject p = new JsonObject();
        p.addProperty("event", type);
        return p;
    }

    static JsonElement orNull(String s) {
        return s == null ? JsonNull.INSTANCE : new JsonPrimitive(s);
    }

    static double round(double v) {
        // Rounds to one decimal: 3.14159 → 31.4159 → 31 → 3.1. Ties round upward, so -1.25 → -12.5
        // → -12 → -1.2.
        return Math.round(v * 10) / 10.0;
    }

    /** Java 值转 Json：支持 JsonElement、字符串、数字、布尔、int[]、List 和 Map，其余按字符串处理。 */
    @SuppressWarnings("unchecked")
    static JsonElement fromJava(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        // An existing element is returned as the same instance, not copied.
        if (v instanceof JsonElement je) return je;
        if (v instanceof String s) return new JsonPrimitive(s);
        if (v instanceof Number n) return new JsonPrimitive(n);
        if (v instanceof Boolean b) return new JsonPrimitive(b);
        if (v instanceof int[] arr) {
            JsonArray a = new JsonArray();
            for (int x : arr) a.add(x);
            return a;
        }
        if (v instanceof List<?> list) {
            JsonArray a = new JsonArray();
            // Recurses, so nested lists and maps convert at any depth.
            for (Object x : list) a.add(fromJava(x));
            return a;
        }
        if (v instanceof Map<?, ?> map) {
            JsonObject o = new JsonObject();
            // Keys are stringified, so a null key becomes "null"; keys that stringify the same way
            // overwrite each other.
            for (Map.Entry<?, ?> e : map.entrySet()) o.add(String.valueOf(e.getKey()), fromJava(e.getValue()));
            return o;
        }
        // Anything else falls back to its toString text, for example a UUID becomes its string
        // form.
        return new JsonPrimitive(String.valueOf(v));
    }
}
