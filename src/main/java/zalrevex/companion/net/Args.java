/*
 * Validates and normalises the arguments of control-port commands. The patterns are meant to match
 * a whole argument. checkName and checkText return the cleaned string, or null when it is
 * rejected. The ID helpers are small steps: normalizeId, then withNamespace, then engineItemName
 * to strip it again.
 */
package zalrevex.companion.net;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 控制端口指令参数的规矩：名字、标签、说的话、物品/生物 ID、玩家名和维度。
 */
public final class Args {

    /** 伙伴标签：1–64 个字母、数字和 _ . : -。 */
    public static final Pattern TAG = Pattern.compile("[A-Za-z0-9_.:-]{1,64}");
    /** 物品/生物 ID（规范化之后）：小写字母、数字和 _ . - : /，最多一个命名空间。 */
    public static final Pattern ITEM = Pattern.compile("[a-z0-9_.-]+(:[a-z0-9_./-]+)?");
    /** 玩家名。 */
    public static final Pattern PLAYER = Pattern.compile("[A-Za-z0-9_]{1,16}");
    /** 完整的维度 ID，比如 minecraft:overworld。 */
    public static final Pattern DIM = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    private Args() {}

    /** 伙伴名字：去掉首尾空白后 1–32 个字，不能有控制字符和 §；不合格返回 null。 */
    public static String checkName(String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim();
        // Counts code points, not chars, so a character outside the BMP counts once toward the 32
        // limit.
        int len = n.codePointCount(0, n.length());
        // Unlike checkText, a § anywhere rejects the name instead of being stripped.
        if (len < 1 || len > 32 || n.indexOf('§') >= 0 || n.codePoints().anyMatch(Character::isISOControl)) {
            return null;
        }
        return n;
    }

    /** say 的内容：去掉 § 格式码和控制字符后要剩 1–256 个字；不够或太长返回 null。 */
    public static String checkText(String text) {
        if (text == null) {
            return null;
        }
        // "§.?" drops each section sign with the character after it, so "你好 §c啊" becomes "你好 啊"
        // and "§c" alone becomes empty and is rejected; \p{Cntrl} then removes ASCII control
        // characters.
        String t = text.replaceAll("§.?", "").replaceAll("\\p{Cntrl}", "").trim();
        int len = t.codePointCount(0, t.length());
        return len < 1 || len > 256 ? null : t;
    }

    /** ID 规范化：去掉首尾空白，转小写。 */
    public static String normalizeId(String id) {
        // id must not be null. Locale.ROOT keeps the lower-casing independent of the server's
        // default locale.
        return id.trim().toLowerCase(Locale.ROOT);
    }

    /** 没写命名空间的 ID 补上 minecraft:。 */
    public static String withNamespace(String id) {
        // Only looks for a colon, so "oak_log" becomes "minecraft:oak_log" and "mod:x" is left as
        // is.
        return id.indexOf(':') < 0 ? "minecraft:" + id : id;
    }

    /** PlayerEngine 的 give 认的物品名：去掉 minecraft: 命名空间。 */
    public static String engineItemName(String id) {
        // Only the minecraft namespace is removed; IDs from other namespaces keep their prefix.
        return id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
    }
}
