package zalrevex.voicebridge;

import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The audio pipeline: PCM frames from the control connection wait in a bounded buffer, and the
 * engine's own thread takes one each 20 ms, encodes it and hands it to {@link Listeners#send}.
 * With no session streaming and self-test on, the test tone plays instead.
 */
final class AudioEngine {
    /** One second of audio; a frame arriving to a full buffer is dropped. */
    static final int BUFFER_FRAMES = 50;
    static final long FRAME_NANOS = TimeUnit.MILLISECONDS.toNanos(20);

    /** Frame counters: {@link #session} per control session, {@link #window} per stats line. */
    static final class Counters {
        final AtomicLong received = new AtomicLong();
        final AtomicLong played = new AtomicLong();
        final AtomicLong sent = new AtomicLong();
        final AtomicLong bytes = new AtomicLong();
        final AtomicLong dropped = new AtomicLong();
        final AtomicLong underruns = new AtomicLong();

        void reset() {
            for (AtomicLong c : new AtomicLong[]{received, played, sent, bytes, dropped, underruns}) c.set(0);
        }
    }

    final Counters session = new Counters();
    final Counters window = new Counters();

    private final OpusEncoder encoder;
    private final Listeners listeners;
    private final BlockingQueue<short[]> buffer = new ArrayBlockingQueue<>(BUFFER_FRAMES);
    private final SelfTestTone tone = new SelfTestTone();

    private volatile boolean selftest;
    /** A control session holds the broadcast slot. */
    private volatile boolean streaming;
    private volatile boolean running;
    private Thread thread;
    /** Something was sent since the last flush; only the audio thread touches it. */
    private boolean unflushed;

    AudioEngine(OpusEncoder encoder, Listeners listeners) {
        this.encoder = encoder;
        this.listeners = listeners;
    }

    void start() {
        running = true;
        Thread t = new Thread(this::loop, "ZalreVex-VoiceBridge-Audio");
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    /** Stops the thread, then closes the encoder. */
    void stop() {
        running = false;
        Thread t = thread;
        if (t != null) {
            t.interrupt();
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (encoder != null) {
            try {
                encoder.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /** A PCM frame from the control connection. */
    void offer(short[] pcm) {
        session.received.incrementAndGet();
        window.received.incrementAndGet();
        if (!buffer.offer(pcm)) {
            session.dropped.incrementAndGet();
            window.dropped.incrementAndGet();
        }
    }

    void sessionStarted() {
        session.reset();
        buffer.clear();
        streaming = true;
    }

    void sessionEnded() {
        streaming = false;
    }

    boolean selftest() { return selftest; }

    void setSelftest(boolean on) {
        if (on && !selftest) tone.reset();
        selftest = on;
    }

    int buffered() { return buffer.size(); }

    /** See Protocol's SOURCE_* values. */
    int currentSource() {
        if (streaming || !buffer.isEmpty()) return Protocol.SOURCE_BROADCAST;
        return selftest ? Protocol.SOURCE_SELFTEST : Protocol.SOURCE_NONE;
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            next += FRAME_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            } else if (wait < -10 * FRAME_NANOS) {
                next = System.nanoTime(); // fell far behind: don't burst to catch up
            }
            try {
                tick();
            } catch (Throwable t) {
                Log.error("音频帧处理出错", t);
            }
        }
    }

    /** One 20 ms step. */
    private void tick() {
        short[] frame = buffer.poll();
        if (frame == null && streaming) {
            // the stream has started but its next frame is late
            if (session.received.get() > 0) {
                session.underruns.incrementAndGet();
                window.underruns.incrementAndGet();
            }
        } else if (frame == null && selftest) {
            frame = tone.next();
        }
        if (frame == null) {
            if (unflushed) {
                unflushed = false;
                listeners.flush();
            }
            return;
        }
        if (encoder == null) return;
        byte[] opus = encoder.encode(frame);
        session.played.incrementAndGet();
        window.played.incrementAndGet();
        session.bytes.addAndGet(opus.length);
        window.bytes.addAndGet(opus.length);
        if (listeners.count() > 0) {
            listeners.send(opus);
            session.sent.incrementAndGet();
            window.sent.incrementAndGet();
            unflushed = true;
        }
    }
}
