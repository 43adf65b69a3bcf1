/*
 * Turns the companion mod's properties file into an immutable settings object, and can write a
 * commented starter file. Loading takes two steps: read returns the raw bytes, or null when the
 * file is absent, and parse decodes them as UTF-8. parse checks each key on its own, so a bad
 * value falls back to its default and adds a message to problems instead of failing the whole
 * load. Port and token faults go to portProblem and are checked only when enabled is true.
 * describe and summary turn a parsed object back into a line of text or a map.
 */
package zalrevex.companion.net;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * {@code <gameDir>/config/zalrevex/companion.properties}：AI 伙伴模组的总开关、控制端口和禁挖区域。
 *
 * <p>按 UTF-8 读写。{@link #token} 是控制端口握手用的令牌。
 *
 * <pre>
 * enabled=false
 * port=24480
 * token=&lt;随机&gt;
 * max_companions=4
 * attack_deny=minecraft:villager,minecraft:wandering_trader,...
 * nodig.main=minecraft:overworld -100 -64 -100 100 320 100
 * </pre>
 *
 * <p>读件 → {@link #parse}（纯函数，不碰文件系统）→ 返回 {@link CompanionConfig}。
 */
public final class CompanionConfig {

    /** 游戏目录下的相对路径。 */
    public static final String RELATIVE_PATH = "config/zalrevex/companion.properties";
    /** 默认控制端口。 */
    public static final int DEFAULT_PORT = 24480;
    /** 令牌下限。 */
    public static final int MIN_TOKEN_LENGTH = 16;
    /** 令牌上限。 */
    public static final int MAX_TOKEN_LENGTH = 255;
    /** 同时最多几个伙伴的默认值。 */
    public static final int DEFAULT_MAX_COMPANIONS = 4;
    /**
     * Upper bound for max_companions; parse replaces any value outside 1 to this with
     * DEFAULT_MAX_COMPANIONS.
     */
    public static final int MAX_COMPANIONS = 16;
    /** 禁挖区域上限。 */
    public static final int MAX_ZONES = 64;
    /** 坐标绝对值上限。 */
    public static final int MAX_COORD = 30000000;

    /** 默认不许伙伴攻击的生物种类。 */
    public static final List<String> DEFAULT_ATTACK_DENY = Collections.unmodifiableList(Arrays.asList(
            "minecraft:villager",
            "minecraft:wandering_trader",
            "minecraft:iron_golem",
            "minecraft:snow_golem",
            "minecraft:allay"));

    /**
     * Checked against the key text after the "nodig." prefix; the braces limit names to 1–32
     * characters.
     */
    private static final Pattern ZONE_NAME = Pattern.compile("[A-Za-z0-9_-]{1,32}");
    /**
     * Both a namespace and a path are required, e.g. minecraft:overworld; parseZone lowercases the
     * text before matching.
     */
    private static final Pattern DIM = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    /**
     * The namespace is optional here, so "villager" passes and parse then prefixes it with
     * "minecraft:".
     */
    private static final Pattern ENTITY_ID = Pattern.compile("[a-z0-9_.-]+(:[a-z0-9_./-]+)?");
    /** 只许可见 ASCII：空格和控制字符都不行。 */
    private static final Pattern TOKEN = Pattern.compile("[\\x21-\\x7e]+");

    /** 总开关。 */
    public final boolean enabled;
    /**
     * Stored as parsed even when unusable: blank text gives DEFAULT_PORT, non-numeric text gives
     * -1, and an out-of-range number is kept as is. Only portProblem shows whether it is usable,
     * and only when enabled.
     */
    public final int port;
    /** 控制令牌。 */
    public final String token;
    /** enabled 时端口打不开的原因；否则 null。 */
    public final String portProblem;
    /** 同时最多几个伙伴，1–{@value #MAX_COMPANIONS}。 */
    public final int maxCompanions;
    /** 伙伴不许攻击的生物种类。 */
    public final Set<String> attackDeny;
    /**
     * Accepted no-dig zones in sorted key order, at most MAX_ZONES of them.
     */
    public final Zones zones;
    /** 解析时发现的、没有生效的问题。 */
    public final List<String> problems;

    /**
     * Stores its arguments as given; both factories pass unmodifiable wrappers for the deny set
     * and the problems list.
     */
    private CompanionConfig(boolean enabled, int port, String token, String portProblem,
                            int maxCompanions, Set<String> attackDeny, Zones zones,
                            List<String> problems) {
        this.enabled = enabled;
        this.port = port;
        this.token = token;
        this.portProblem = portProblem;
        this.maxCompanions = maxCompanions;
        this.attackDeny = attackDeny;
        this.zones = zones;
        this.problems = problems;
    }

    /** 关闭状态的默认配置。 */
    public static CompanionConfig disabled() {
        // Because enabled is false, portProblem stays null and describe reports the port as
        // closed. attackDeny gets its own copy of the default list.
        return new CompanionConfig(false, DEFAULT_PORT, "", null, DEFAULT_MAX_COMPANIONS,
                Collections.unmodifiableSet(new LinkedHashSet<>(DEFAULT_ATTACK_DENY)), Zones.NONE,
                Collections.<String>emptyList());
    }

    /** {@code <gameDir>/config/zalrevex/companion.properties}。 */
    public static Path path(Path gameDir) {
        return gameDir.resolve(RELATIVE_PATH).toAbsolutePath().normalize();
    }

    /** 文件不存在返回 {@code null}；存在则原样读字节交 {@link #parse}。 */
    public static byte[] read(Path file) throws IOException {
        try {
            // Only a missing file maps to null; any other I/O failure, such as
            // AccessDeniedException, reaches the caller.
            return Files.readAllBytes(file);
        } catch (NoSuchFileException e) {
            return null;
        }
    }

    /** 纯解析：坏值逐项回落默认并记入 {@link #problems}。 */
    public static CompanionConfig parse(byte[] bytes) throws IOException {
        // 带 BOM 的 UTF-8 要剥掉，别让首键当成未知键。
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        Properties p = new Properties();
        // Properties handles comments, continuations and escapes. Loading from a String avoids the
        // ISO-8859-1 decoding that load(InputStream) would apply.
        p.load(new StringReader(text));
        List<String> problems = new ArrayList<>();

        // A missing or blank enabled key silently gives false; an unrecognised word is recorded in
        // problems.
        boolean enabled = bool(p, "enabled", false, problems);
        String token = value(p, "token");

        // enabled 时检查端口和令牌，打不开的原因记入 portProblem。
        int port = DEFAULT_PORT;
        String portText = value(p, "port");
        if (!portText.isEmpty()) {
            try {
                port = Integer.parseInt(portText);
            } catch (NumberFormatException e) {
                // -1 marks non-numeric text so that the range check below rejects it. For example,
                // port=abc gives a portProblem quoting "abc".
                port = -1;
            }
        }
        // Port and token faults go into portProblem, not problems. When enabled is false neither
        // is checked, so a bad port or short token is not reported.
        String portProblem = null;
        if (enabled) {
            // The token is checked only once the port passes, so at most one reason is reported.
            if (port < 1024 || port > 65535) {
                portProblem = "port 必须是 1024 到 65535 之间的数字（现在是 \"" + portText + "\"）";
            } else if (token.length() < MIN_TOKEN_LENGTH || token.length() > MAX_TOKEN_LENGTH
                    || !TOKEN.matcher(token).matches()) {
                // The message gives the token's length but never the token itself.
                portProblem = "token 要有 " + MIN_TOKEN_LENGTH + "–" + MAX_TOKEN_LENGTH
                        + " 个可见的 ASCII 字符（现在是 " + token.length() + " 个）";
            }
        }

        int max = DEFAULT_MAX_COMPANIONS;
        String maxText = value(p, "max_companions");
        if (!maxText.isEmpty()) {
            try {
                max = Integer.parseInt(maxText);
                // For example, max_companions=20 exceeds 16, so a problem is recorded and the
                // value becomes 4. Non-numeric text gets the same fallback in the catch below.
                if (max < 1 || max > MAX_COMPANIONS) {
                    problems.add("max_companions 要在 1–" + MAX_COMPANIONS + " 之间（现在是 "
                            + maxText + "），用默认的 " + DEFAULT_MAX_COMPANIONS);
                    max = DEFAULT_MAX_COMPANIONS;
                }
            } catch (NumberFormatException e) {
                problems.add("max_companions 不是数字：" + maxText + "，用默认的 " + DEFAULT_MAX_COMPANIONS);
                max = DEFAULT_MAX_COMPANIONS;
            }
        }

        Set<String> deny = new LinkedHashSet<>();
        // A missing key gives the default list. A key that is present but blank gives an empty
        // set, not the defaults.
        if (p.getProperty("attack_deny") == null) {
            deny.addAll(DEFAULT_ATTACK_DENY);
        } else {
            // ASCII or full-width commas and semicolons, and any whitespace, all separate items,
            // so "Villager；cat" gives two items.
            for (String item : value(p, "attack_deny").split("[,，;；\\s]+")) {
                String s = item.trim().toLowerCase(Locale.ROOT);
                if (s.isEmpty()) continue;
                if (!ENTITY_ID.matcher(s).matches()) {
                    problems.add("attack_deny 里的 \"" + item.trim() + "\" 不是生物种类 ID，跳过");
                    continue;
                }
                // Bare IDs get the minecraft namespace, so "Villager" becomes
                // "minecraft:villager". The set drops duplicates and keeps the order in which
                // items were first seen.
                deny.add(s.contains(":") ? s : "minecraft:" + s);
            }
        }

        List<Zones.Zone> zones = new ArrayList<>();
        // stringPropertyNames has no fixed order, so the TreeMap sorts the zone keys. This makes
        // both the zone order and which zones are cut off by MAX_ZONES repeatable.
        Map<String, String> zoneLines = new TreeMap<>();
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith("nodig.")) {
                zoneLines.put(key, value(p, key));
            } else if (!KNOWN_KEYS.contains(key)) {
                problems.add("不认识的键 " + key + "，忽略");
            }
        }
        for (Map.Entry<String, String> e : zoneLines.entrySet()) {
            String name = e.getKey().substring("nodig.".length());
            Zones.Zone zone = parseZone(name, e.getValue(), problems);
            if (zone == null) continue;
            // The cap is checked after parsing, so invalid zones take none of the 64 slots.
            if (zones.size() >= MAX_ZONES) {
                problems.add("禁挖区域最多 " + MAX_ZONES + " 个，nodig." + name + " 没有生效");
                continue;
            }
            zones.add(zone);
        }

        return new CompanionConfig(enabled, port, token, portProblem, max,
                Collections.unmodifiableSet(deny), new Zones(zones),
                Collections.unmodifiableList(problems));
    }

    /**
     * Besides nodig.* keys, these are the only keys parse accepts; any other key is reported as
     * unknown.
     */
    private static final Set<String> KNOWN_KEYS = new LinkedHashSet<>(
            Arrays.asList("enabled", "port", "token", "max_companions", "attack_deny"));

    /** {@code 维度 x1 y1 z1 x2 y2 z2}；任何不完整/越界/坏值 → {@code null} 并记入 problems。 */
    static Zones.Zone parseZone(String name, String text, List<String> problems) {
        String where = "nodig." + name;
        if (!ZONE_NAME.matcher(name).matches()) {
            problems.add(where + "：名字只能有 1–32 个字母、数字、_、-，没有生效");
            return null;
        }
        // Trimming first stops a leading space from producing an empty first part.
        // "minecraft:overworld -100 -64 -100 100 320 100" splits into 7 parts.
        String[] parts = text.trim().split("[,，\\s]+");
        if (parts.length != 7) {
            problems.add(where + "：要写成「维度 x1 y1 z1 x2 y2 z2」（现在是 \"" + text + "\"），没有生效");
            return null;
        }
        // Only the dimension is lowercased; the coordinates are parsed as written.
        String dim = parts[0].toLowerCase(Locale.ROOT);
        if (!DIM.matcher(dim).matches()) {
            problems.add(where + "：维度要写完整的 ID，比如 minecraft:overworld（现在是 \""
                    + parts[0] + "\"），没有生效");
            return null;
        }
        int[] c = new int[6];
        // The first coordinate that is not an integer or exceeds ±MAX_COORD stops parsing and
        // records exactly one message.
        for (int i = 0; i < 6; i++) {
            try {
                c[i] = Integer.parseInt(parts[i + 1]);
            } catch (NumberFormatException e) {
                problems.add(where + "：坐标要是整数（\"" + parts[i + 1] + "\"），没有生效");
                return null;
            }
            if (Math.abs(c[i]) > MAX_COORD) {
                problems.add(where + "：坐标超出范围（" + c[i] + "），没有生效");
                return null;
            }
        }
        // Coordinates are passed in the order written, as the two corners x1 y1 z1 and x2 y2 z2.
        return new Zones.Zone(name, dim, c[0], c[1], c[2], c[3], c[4], c[5]);
    }

    /** 写一份带中文说明的默认文件：先写临时文件，再移到目标位置。 */
    public static void writeTemplate(Path file) throws IOException {
        Path dir = file.toAbsolutePath().getParent();
        // getParent is null for a root path, and then no directory is created.
        if (dir != null) Files.createDirectories(dir);
        String nl = System.lineSeparator();
        StringBuilder sb = new StringBuilder();
        sb.append("# ZalreVex AI 伙伴模组（zalrevex_companion）的配置。").append(nl);
        sb.append("# 通常由 ZalreVex 自动写入；也可以手动改，保存后约 2 秒内生效，不用重启服务器。").append(nl);
        sb.append("# 每一项的说明见模组的 README（companion/README.md 的「协议 v1」→「配置文件」）。")
                .append(nl);
        sb.append(nl);

        sb.append("# 是否在本机打开伙伴的控制端口。只监听 127.0.0.1，别的电脑连不进来。").append(nl);
        sb.append("enabled=false").append(nl);

        sb.append("# 端口（1024 到 65535）").append(nl);
        sb.append("port=").append(DEFAULT_PORT).append(nl);

        sb.append("# 控制令牌：ZalreVex 握手时要带上它，至少 ").append(MIN_TOKEN_LENGTH).append(" 个字符。").append(nl);
        // Each template write generates a fresh random token.
        sb.append("token=").append(randomToken()).append(nl);

        sb.append("# 同时最多几个伙伴（1 到 ").append(MAX_COMPANIONS).append("）").append(nl);
        sb.append("max_companions=").append(DEFAULT_MAX_COMPANIONS).append(nl);

        sb.append("# 伙伴不许打的生物种类，逗号分隔。玩家、伙伴、有主人的、起了名字的、拴着的生物永远不打。")
                .append(nl);
        sb.append("attack_deny=").append(String.join(",", DEFAULT_ATTACK_DENY)).append(nl);

        sb.append("# 禁挖区域：伙伴不拆、不放这些区域里的方块。格式：nodig.名字=维度 x1 y1 z1 x2 y2 z2")
                .append(nl);
        sb.append("# 比如：nodig.base=minecraft:overworld -120 -64 -80 -40 320 10").append(nl);

        // The template is written to a sibling temp file first, so the target never holds a
        // half-written template.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(tmp, sb.toString().getBytes(StandardCharsets.UTF_8));
        try {
            // A file system that refuses an atomic move throws an IOException, and the plain
            // replacing move below is tried instead.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** {@value #MIN_TOKEN_LENGTH} 字节安全随机数的十六进制令牌。 */
    static String randomToken() {
        byte[] b = new byte[MIN_TOKEN_LENGTH];
        new SecureRandom().nextBytes(b);
        char[] hex = new char[b.length * 2];
        char[] digits = "0123456789abcdef".toCharArray();
        for (int i = 0, j = 0; i < b.length; i++) {
            // The mask removes sign extension. Byte 0xA3 is -93; shifting it gives -6, and & 0x0f
            // leaves 10, which is 'a'. The low nibble 3 gives '3', so the byte becomes "a3".
            hex[j++] = digits[(b[i] >> 4) & 0x0f];
            hex[j++] = digits[b[i] & 0x0f];
        }
        // 16 bytes give 32 lowercase hex characters, which fits both the 16–255 length limit and
        // the visible-ASCII pattern that parse requires.
        return new String(hex);
    }

    /** 给日志/命令反馈看的一句话。 */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        // The listening address is shown only when enabled and the port check passed. Otherwise
        // the line shows the portProblem reason or "关闭".
        sb.append("端口 ").append(enabled
                ? (portProblem == null ? "127.0.0.1:" + port : "打不开（" + portProblem + "）")
                : "关闭");
        sb.append("；伙伴上限 ").append(maxCompanions);
        sb.append("；禁挖区域 ").append(zones.all().size()).append(" 个");
        // Each zone is appended in its own string form.
        for (Zones.Zone z : zones.all()) sb.append(" ").append(z);
        if (!problems.isEmpty()) {
            sb.append("；有 ").append(problems.size()).append(" 处没生效：").append(String.join("；", problems));
        }
        return sb.toString();
    }

    /** 配置概要。 */
    public Map<String, Object> summary() {
        // Holds only maxCompanions, attackDeny, zones and problems; enabled, port and token are
        // left out. The collections are copied into new lists, and each zone becomes a map with
        // name, dim and three-element min and max arrays.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("maxCompanions", maxCompanions);
        m.put("attackDeny", new ArrayList<>(attackDeny));
        List<Map<String, Object>> zl = new ArrayList<>();
        for (Zones.Zone z : zones.all()) {
            Map<String, Object> zm = new LinkedHashMap<>();
            zm.put("name", z.name);
            zm.put("dim", z.dim);
            zm.put("min", new int[]{z.minX, z.minY, z.minZ});
            zm.put("max", new int[]{z.maxX, z.maxY, z.maxZ});
            zl.add(zm);
        }
        m.put("zones", zl);
        m.put("problems", new ArrayList<>(problems));
        return m;
    }

    private static String value(Properties p, String key) {
        String v = p.getProperty(key);
        // Properties keeps trailing spaces in values, so trimming here lets values such as "true "
        // or a padded port still parse.
        return v == null ? "" : v.trim();
    }

    private static boolean bool(Properties p, String key, boolean fallback, List<String> problems) {
        String raw = value(p, key);
        String v = raw.toLowerCase(Locale.ROOT);
        // Matching ignores case, so "YES" and "On" give true and "Off" gives false. A blank value
        // returns the fallback without a message, while e.g. "maybe" records a problem first.
        if (v.equals("true") || v.equals("1") || v.equals("yes") || v.equals("on")) return true;
        if (v.equals("false") || v.equals("0") || v.equals("no") || v.equals("off")) return false;
        if (!v.isEmpty()) {
            problems.add(key + " 只能是 true 或 false（现在是 \"" + raw + "\"），当成 " + fallback);
        }
        return fallback;
    }
}
