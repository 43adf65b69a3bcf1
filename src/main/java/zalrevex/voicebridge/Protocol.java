package zalrevex.voicebridge;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The wire protocol: length-prefixed frames.
 *
 * <pre>
 *   0           1           2           3
 *   0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9
 *  +---------------+---------------+-------------------------------+
 *  |    type       |    flags      |            length             |
 *  +---------------+---------------+-------------------------------+
 *  |                            payload ...                        |
 *  +---------------------------------------------------------------+
 * </pre>
 *
 * <p>All multi-byte integers are little-endian.</p>
 */
final class Protocol {
    /** Bumped on any incompatible change. */
    static final int VERSION = 1;

    /** 48 kHz mono. */
    static final int SAMPLE_RATE = 48000;
    /** 20 ms at 48 kHz. */
    static final int FRAME_SAMPLES = 960;
    static final int CHANNELS = 1;

    static final int HEADER_SIZE = 4;
    /** A frame bigger than this is a protocol violation, not a music frame. */
    static final int MAX_PAYLOAD = 4096;

    /** Payload of a {@link #PCM} frame: 4 leading bytes, then FRAME_SAMPLES i16 little-endian samples. */
    static final int PCM_PAYLOAD = 4 + FRAME_SAMPLES * 2;

    static final int HELLO = 0x01;
    static final int WELCOME = 0x02;
    /** Fatal, connection closing: u16 code, utf8 message. */
    static final int ERROR = 0x03;

    /** One audio frame. */
    static final int PCM = 0x10;
    /** Keepalive probe and its answer. */
    static final int PING = 0x20;
    static final int PONG = 0x21;
    /** Status report; see the SOURCE_* values. */
    static final int STATUS = 0x30;

    /** End of a stream of audio frames. */
    static final int END = 0x40;

    /** Audio source values. */
    static final int SOURCE_NONE = 0;
    static final int SOURCE_BROADCAST = 1;
    static final int SOURCE_SELFTEST = 2;

    static final int E_BAD_TOKEN = 1;
    static final int E_VERSION = 2;
    static final int E_BUSY = 3;
    static final int E_PROTOCOL = 4;
    static final int E_DISABLED = 5;

    private Protocol() {}

    static final class Frame {
        final int type;
        final byte[] payload;

        Frame(int type, byte[] payload) {
            this.type = type;
            this.payload = payload;
        }
    }

    /** A peer that stops speaking the protocol is dropped. */
    static final class ProtocolException extends IOException {
        private static final long serialVersionUID = 1L;

        ProtocolException(String message) { super(message); }
    }

    /**
     * Reads one frame.
     *
     * @return null on a clean close at a frame boundary; end-of-stream anywhere inside a frame
     *         is an error, not a null return.
     */
    static Frame read(InputStream in) throws IOException {
        byte[] header = new byte[HEADER_SIZE];
        if (!readFully(in, header, true)) return null;
        int type = header[0] & 0xff;
        int length = u16(header, 2);
        if (length > MAX_PAYLOAD) {
            throw new ProtocolException("帧太长：" + length + " 字节，最多 " + MAX_PAYLOAD);
        }
        byte[] payload = new byte[length];
        readFully(in, payload, false);
        return new Frame(type, payload);
    }

    /** The whole frame, header and payload, as one buffer. */
    static byte[] encode(int type, byte[] payload) {
        if (payload == null) payload = new byte[0];
        if (payload.length > MAX_PAYLOAD) throw new IllegalArgumentException("帧太长：" + payload.length);
        byte[] out = new byte[HEADER_SIZE + payload.length];
        out[0] = (byte) type;
        out[1] = 0; // flags: reserved
        putU16(out, 2, payload.length);
        System.arraycopy(payload, 0, out, HEADER_SIZE, payload.length);
        return out;
    }

    /** u16 code, utf8 message. */
    static byte[] errorPayload(int code, String message) {
        byte[] text = utf8(message);
        byte[] out = new byte[2 + text.length];
        putU16(out, 0, code);
        System.arraycopy(text, 0, out, 2, text.length);
        return out;
    }

    /** The samples of a PCM payload, after its 4 leading bytes. */
    static short[] pcmSamples(byte[] payload) {
        short[] samples = new short[FRAME_SAMPLES];
        ByteBuffer.wrap(payload, 4, FRAME_SAMPLES * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    static int u16(byte[] b, int offset) {
        return (b[offset] & 0xff) | ((b[offset + 1] & 0xff) << 8);
    }

    static long u32(byte[] b, int offset) {
        return (b[offset] & 0xffL)
                | ((b[offset + 1] & 0xffL) << 8)
                | ((b[offset + 2] & 0xffL) << 16)
                | ((b[offset + 3] & 0xffL) << 24);
    }

    static void putU16(byte[] b, int offset, int value) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >>> 8);
    }

    static void putU32(byte[] b, int offset, long value) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >>> 8);
        b[offset + 2] = (byte) (value >>> 16);
        b[offset + 3] = (byte) (value >>> 24);
    }

    static byte[] utf8(String s) { return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8); }

    static String utf8(byte[] b, int offset, int length) {
        return new String(b, offset, length, StandardCharsets.UTF_8);
    }

    /**
     * @return false only when nothing at all was read and that is allowed; end-of-stream after
     *         even one byte is a truncated frame and throws.
     */
    private static boolean readFully(InputStream in, byte[] buffer, boolean allowCleanEof) throws IOException {
        int read = 0;
        while (read < buffer.length) {
            int n = in.read(buffer, read, buffer.length - read);
            if (n < 0) {
                if (read == 0 && allowCleanEof) return false;
                throw new EOFException("连接在帧中间断开");
            }
            read += n;
        }
        return true;
    }
}
