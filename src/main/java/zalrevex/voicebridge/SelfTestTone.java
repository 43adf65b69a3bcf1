package zalrevex.voicebridge;

/**
 * A short test arpeggio, synthesized rather than shipped as a sample.
 */
final class SelfTestTone {
    /** C5 E5 G5 C6 G5 E5 — a C major arpeggio up and down. */
    private static final double[] NOTES = {523.25, 659.25, 783.99, 1046.50, 783.99, 659.25};
    /** 0.3 s per note. */
    private static final int NOTE_SAMPLES = Protocol.SAMPLE_RATE * 3 / 10;
    /** 5 ms fade-in and 60 ms fade-out per note, so the arpeggio has no clicks. */
    private static final int ATTACK = Protocol.SAMPLE_RATE * 5 / 1000;
    private static final int RELEASE = Protocol.SAMPLE_RATE * 60 / 1000;
    /** A quarter of full scale. */
    private static final double AMPLITUDE = Short.MAX_VALUE / 4.0;

    /** Sample index since start. */
    private long position;

    /** The next 960 samples, continuing where the last call stopped. */
    short[] next() {
        short[] frame = new short[Protocol.FRAME_SAMPLES];
        for (int i = 0; i < frame.length; i++) {
            long n = position + i;
            int note = (int) ((n / NOTE_SAMPLES) % NOTES.length);
            int t = (int) (n % NOTE_SAMPLES);
            double envelope = 1;
            if (t < ATTACK) envelope = t / (double) ATTACK;
            else if (t > NOTE_SAMPLES - RELEASE) envelope = (NOTE_SAMPLES - t) / (double) RELEASE;
            double sample = Math.sin(2 * Math.PI * NOTES[note] * t / Protocol.SAMPLE_RATE) * envelope * AMPLITUDE;
            frame[i] = (short) Math.round(sample);
        }
        position += frame.length;
        return frame;
    }

    void reset() { position = 0; }
}
