/*
 * Encodes and decodes length-prefixed frames for the companion link. encode() puts a 4-byte header
 * in front of a payload, and read() pulls one header and then exactly that many payload bytes from
 * a stream, so frames can be read back to back. Every multi-byte number is a u16 stored low byte
 * first: the payload length, and the version or error code at the front of HELLO, WELCOME and
 * ERROR payloads.
 */
package zalrevex.companion.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 伙伴通讯用的帧协议——帧头、版本号、帧类型和错误码的常数全在这里放着。
 *
 * <p>一帧就是 [u8 类型][u8 预留][u16 负载长度，小字节序][负载]。
 */
public final class Protocol {

    /**
     * Private constructor, because the class holds only constants and static helpers.
     */
    private Protocol() {
    }

    public static final int VERSION = 1;
    /** 接受的最低协议版本。 */
    public static final int MIN_VERSION = 1;

    /**
     * Type byte, reserved byte and two length bytes; because the length field is a u16, no payload
     * can exceed 0xFFFF, the value of MAX_PAYLOAD.
     */
    public static final int HEADER_SIZE = 4;
    /** 一帧负载的上限。 */
    public static final int MAX_PAYLOAD = 0xFFFF;

    /** 握手：{@code [u16 版本][UTF-8 文本]}。 */
    public static final int HELLO = 0x01;
    public static final int REQUEST = 0x10;
    public static final int PING = 0x20;

    /** 握手答复：{@code [u16 版本][UTF-8 文本]}。 */
    public static final int WELCOME = 0x02;
    /** 错：{@code [u16 错误码][UTF-8 原因]}。 */
    public static final int ERROR = 0x03;
    public static final int RESPONSE = 0x11;
    public static final int EVENT = 0x12;
    public static final int PONG = 0x21;
    public static final int STATUS = 0x30;
    /** 对端说完了。 */
    public static final int END = 0x40;

    // ─── 错误码 ───
    /** 令牌不对。 */
    public static final int E_BAD_TOKEN = 1;
    /** 版本对不上。 */
    public static final int E_VERSION = 2;
    /** 正忙。 */
    public static final int E_BUSY = 3;
    /** 协议出错。 */
    public static final int E_PROTOCOL = 4;
    /** 伙伴功能已关闭。 */
    public static final int E_DISABLED = 5;

    public static final class Frame {
        public final int type;
        /**
         * Holds the bytes exactly as read, with the count taken from the header; it may be empty.
         */
        public final byte[] payload;

        Frame(int type, byte[] payload) {
            this.type = type;
            this.payload = payload;
        }

        /**
         * Decodes the whole payload as UTF-8 and does not skip the two-byte number at the front of
         * HELLO, WELCOME or ERROR payloads.
         */
        public String text() {
            return new String(payload, StandardCharsets.UTF_8);
        }
    }

    /** 协议格式错误，与一般的链路层 {@link IOException} 区分开。 */
    public static final class ProtocolException extends IOException {
        private static final long serialVersionUID = 1L;

        public ProtocolException(String message) {
            super(message);
        }
    }

    /**
     * 读一帧。
     *
     * @return 这一帧；在帧头之前连接就已关闭时返回 {@code null}
     * @throws IOException 读取出错，或连接在一帧中间断开
     */
    public static Frame read(InputStream in) throws IOException {
        byte[] header = new byte[HEADER_SIZE];
        // With eofOk set, a stream that ends before any header byte is a clean close and yields
        // null; ending after one to three header bytes throws EOFException.
        if (!readFully(in, header, true)) {
            return null;
        }
        int type = header[0] & 0xFF;
        // The length comes from bytes 2 and 3, and byte 1 is ignored; for example, header 10 00 05
        // 01 gives type 0x10 and length 5 + 1*256 = 261.
        int length = u16(header, 2);
        byte[] payload = new byte[length];
        // The payload may not end early; a zero-length payload reads nothing, because the loop
        // body never runs.
        readFully(in, payload, false);
        return new Frame(type, payload);
    }

    /** 把帧头和负载并成一个字节块。 */
    public static byte[] encode(int type, byte[] payload) {
        if (payload.length > MAX_PAYLOAD) {
            throw new IllegalArgumentException(
                    "帧太长：" + payload.length + " 字节，最多 " + MAX_PAYLOAD);
        }
        // The length goes into buf[2] and buf[3] low byte first, so a 300-byte payload writes 0x2C
        // and then 0x01.
        byte[] buf = new byte[HEADER_SIZE + payload.length];
        buf[0] = (byte) type;
        // buf[1] 预留
        buf[2] = (byte) payload.length;
        buf[3] = (byte) (payload.length >>> 8);
        System.arraycopy(payload, 0, buf, HEADER_SIZE, payload.length);
        return buf;
    }

    public static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** {@code [u16 版本][utf8 文本]}——HELLO 和 WELCOME 共用这一个形。 */
    public static byte[] versionAnd(int version, String text) {
        byte[] t = utf8(text);
        byte[] p = new byte[2 + t.length];
        // The version is cut to 16 bits, low byte first; any higher bits are dropped.
        p[0] = (byte) version;
        p[1] = (byte) (version >>> 8);
        System.arraycopy(t, 0, p, 2, t.length);
        return p;
    }

    /** {@code [u16 错误码][utf8 原因]}。 */
    public static byte[] error(int code, String message) {
        byte[] t = utf8(message);
        byte[] p = new byte[2 + t.length];
        // Same layout as versionAnd, with the error code in place of the version.
        p[0] = (byte) code;
        p[1] = (byte) (code >>> 8);
        System.arraycopy(t, 0, p, 2, t.length);
        return p;
    }

    public static int u16(byte[] b, int off) {
        // Each byte is masked with 0xFF so that signed Java bytes read as 0 to 255, which gives a
        // result from 0 to 65535.
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
    }

    private static boolean readFully(InputStream in, byte[] buf, boolean eofOk) throws IOException {
        int n = 0;
        while (n < buf.length) {
            // A single read may return fewer bytes than asked for, so the loop continues until the
            // buffer is full.
            int r = in.read(buf, n, buf.length - n);
            if (r < 0) {
                if (n == 0 && eofOk) {
                    return false;
                }
                throw new EOFException("连接在一帧中间断开");
            }
            n += r;
        }
        return true;
    }
}
