/*
 * Loads the music-sharing settings from a properties file under the server directory. A caller
 * reads the raw bytes with read, which returns null when the file does not exist. It then hands
 * them to parse, which never touches the filesystem and builds an immutable BridgeConfig. An
 * enabled config with a bad port or token is still returned, with the reason in problem rather
 * than thrown. writeTemplate creates a commented default file with a fresh random token.
 */
package zalrevex.voicebridge;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * {@code <服务器目录>/config/zalrevex/voicebridge.properties}：音乐共享的端口、令牌、排除名单和自测模式。
 *
 * <pre>
 * enabled=false
 * port=24481
 * token=&lt;随机&gt;
 * exclude=Steve,069a79f4-44e9-4726-a5be-fca90e38aaf5
 * selftest=false
 * bypass_group_isolation=false
 * </pre>
 *
 * <p>读件 → {@link #parse}（纯函数，不碰文件系统）→ 返回 {@link BridgeConfig}。
 */
final class BridgeConfig {

    /** 服务器目录下的相对路径。 */
    static final String RELATIVE_PATH = "config/zalrevex/voicebridge.properties";
    static final int DEFAULT_PORT = 24481;
    static final int MIN_TOKEN_LENGTH = 16;
    static final int MAX_TOKEN_LENGTH = 255;

    /** 只许可见 ASCII：空格和控制字符都不行。 */
    private static final Pattern TOKEN = Pattern.compile("[\\x21-\\x7e]+");

    final boolean enabled;
    final int port;
    final String token;
    /** enabled 时端口打不开的原因；否则 null。 */
    final String problem;
    /** 没有广播连接时给听众放测试音。 */
    final boolean selftest;
    /** 隔离的群组里也能听到音乐。 */
    final boolean bypassGroupIsolation;
    /** 不推送的玩家：UUID 和小写的名字。 */
    private final Set<String> excluded;

    private BridgeConfig(boolean enabled, int port, String token, String problem, boolean selftest,
                         boolean bypassGroupIsolation, Set<String> excluded) {
        this.enabled = enabled;
        this.port = port;
        this.token = token;
        this.problem = problem;
        this.selftest = selftest;
        this.bypassGroupIsolation = bypassGroupIsolation;
        this.excluded = excluded;
    }

    /** 关闭状态的默认配置。 */
    static BridgeConfig disabled() {
        // The empty token is fine here: problem is only filled in for enabled configs.
        return new BridgeConfig(false, DEFAULT_PORT, "", null, false, false, Collections.<String>emptySet());
    }

    /** 服务器工作目录下的 {@value #RELATIVE_PATH}。 */
    static Path path() {
        // Resolved against the JVM working directory (user.dir), not any directory passed in.
        return Paths.get(System.getProperty("user.dir")).resolve(RELATIVE_PATH).toAbsolutePath().normalize();
    }

    /** 文件不存在返回 {@code null}；存在则原样读字节交 {@link #parse}。 */
    static byte[] read(Path file) throws IOException {
        try {
            return Files.readAllBytes(file);
        } catch (NoSuchFileException e) {
            return null;
        }
    }

    /** 纯解析：端口或令牌不对时记进 {@link #problem}，端口不打开。 */
    static BridgeConfig parse(byte[] bytes) throws IOException {
        String text = new String(bytes, StandardCharsets.UTF_8);
        // A leading UTF-8 BOM would otherwise stick to the first key, so the first key would no
        // longer match its name.
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        Properties p = new Properties();
        // Loading from a Reader keeps the UTF-8 decoding above; the InputStream overload would
        // read the bytes as ISO-8859-1.
        p.load(new StringReader(text));

        boolean enabled = bool(p, "enabled");
        String token = value(p, "token");
        String portText = value(p, "port");
        int port = DEFAULT_PORT;
        // A missing or blank port keeps the default 24481.
        if (!portText.isEmpty()) {
            try {
                port = Integer.parseInt(portText);
            } catch (NumberFormatException e) {
                // -1 is out of range, so an unparseable port such as "abc" is reported with its
                // raw text below.
                port = -1;
            }
        }
        String problem = null;
        if (enabled) {
            // Port and token are only checked when enabled, so a disabled file with a bad port has
            // no problem.
            if (port < 1024 || port > 65535) {
                problem = "port 必须是 1024 到 65535 之间的数字（现在是 \"" + portText + "\"）";
            } else if (token.length() < MIN_TOKEN_LENGTH || token.length() > MAX_TOKEN_LENGTH
                    || !TOKEN.matcher(token).matches()) {
                // The reported length is in chars, e.g. "现在是 8 个" for an 8-character token.
                problem = "token 要有 " + MIN_TOKEN_LENGTH + "–" + MAX_TOKEN_LENGTH
                        + " 个可见的 ASCII 字符（现在是 " + token.length() + " 个）";
            }
        }
        Set<String> excluded = new LinkedHashSet<>();
        // Splits on ASCII and full-width commas and semicolons and on whitespace; empty pieces,
        // e.g. from a leading comma, are skipped.
        for (String item : value(p, "exclude").split("[,，;；\\s]+")) {
            // Stored lower-cased, which matches the lower-case form of UUID.toString and lets
            // excludes compare names case-insensitively.
            if (!item.isEmpty()) excluded.add(item.toLowerCase(Locale.ROOT));
        }
        return new BridgeConfig(enabled, port, token, problem, bool(p, "selftest"),
                bool(p, "bypass_group_isolation"), Collections.unmodifiableSet(excluded));
    }

    /** 按 UUID 或名字（不分大小写）在排除名单里。 */
    boolean excludes(UUID id, String name) {
        // id must not be null; a null name only checks the UUID.
        return excluded.contains(id.toString())
                || name != null && excluded.contains(name.toLowerCase(Locale.ROOT));
    }

    /** 给日志看的排除名单。 */
    String describeExclusions() {
        return excluded.isEmpty() ? "无" : String.join("、", excluded);
    }

    /** 写一份带中文说明的默认文件：先写临时文件，再移到目标位置。 */
    static void writeTemplate(Path file) throws IOException {
        Path dir = file.toAbsolutePath().getParent();
        if (dir != null) Files.createDirectories(dir);
        String nl = System.lineSeparator();
        String text = "# ZalreVex 音乐共享（zalrevex_voicebridge）的配置。保存后约 2 秒内生效，不用重启服务器。" + nl
                + "# 是否在本机打开音乐共享端口。只监听 127.0.0.1，别的电脑连不进来。" + nl
                + "enabled=false" + nl
                + "# 端口（1024 到 65535）" + nl
                + "port=" + DEFAULT_PORT + nl
                + "# 令牌：广播端握手时要带上它，至少 " + MIN_TOKEN_LENGTH + " 个字符。" + nl
                + "token=" + randomToken() + nl
                + "# 不推送音乐的玩家：名字或 UUID，逗号分隔。" + nl
                + "exclude=" + nl
                + "# 自测模式：没有广播连接时给所有听众放测试音。" + nl
                + "selftest=false" + nl
                + "# 隔离的群组里也能听到音乐。" + nl
                + "bypass_group_isolation=false" + nl;
        // The temp file sits next to the target, so the move stays on the same filesystem.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(tmp, text.getBytes(StandardCharsets.UTF_8));
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // Falls back to a plain replace when the atomic move fails, e.g. when the filesystem
            // does not support it.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** {@value #MIN_TOKEN_LENGTH} 字节安全随机数的十六进制令牌。 */
    private static String randomToken() {
        // 16 bytes give 32 hex characters, inside the 16–255 length range and the visible-ASCII
        // pattern.
        byte[] b = new byte[MIN_TOKEN_LENGTH];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        // For a byte argument, %02x prints two hex digits even for negative values, e.g. -1
        // becomes "ff".
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String value(Properties p, String key) {
        String v = p.getProperty(key);
        // A missing key reads as "", so callers never see null.
        return v == null ? "" : v.trim();
    }

    private static boolean bool(Properties p, String key) {
        String v = value(p, key).toLowerCase(Locale.ROOT);
        // Only true, 1, yes and on count as true, in any case; everything else, including blank,
        // is false.
        return v.equals("true") || v.equals("1") || v.equals("yes") || v.equals("on");
    }
}
