package com.garmevan.musictune;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Loudness equalization for 16-bit PCM: an adaptive gain ride toward a per-mode
 * RMS target, bounded by per-mode up/down limits, with a peak limiter on the
 * output so the ride never clips a transient.
 */
public class LoudnessProcessor extends BaseAudioProcessor {
    /**
     * The mode value indexes TARGET, MAX_UP and MAX_DN. Their OFF entries are never used for
     * processing.
     */
    public static final int OFF = 0, NORMAL = 1, STRONG = 2;

    private static final float QUIET = 40f;           // below this (of 32768) = silence: hold gain
    private static final float LIMIT = 32000f;        // ~ -0.2 dBFS ceiling
    private static final float[] TARGET = { 0f, 4125f, 6540f };   // RMS targets (-18 / -14 dBFS)
    private static final float[] MAX_UP = { 1f, 2.51f, 5.01f };   // +8 / +14 dB ride ceilings
    private static final float[] MAX_DN = { 1f, 0.40f, 0.25f };   // down-ride floors

    private volatile int mode = OFF;                  // written from another thread
    private boolean pcm16 = false;
    private int channels = 2;
    private float meanSq = 0f, gain = 1f;
    private float smooth = 0f, attack = 0f, release = 0f;
    private final short[] frame = new short[16];      // more channels are rejected in onConfigure

    public void setMode(int m) {
        if (m < OFF || m > STRONG) m = OFF;
        // A mode change restarts the ride at unity gain with an empty RMS history.
        if (m != mode) { mode = m; gain = 1f; meanSq = 0f; }
    }

    public int getMode() { return mode; }

    public float gainDb() { return (float) (20 * Math.log10(Math.max(1e-4f, gain))); }

    @Override protected AudioFormat onConfigure(AudioFormat f) {
        // Only 16-bit PCM with 1 to 16 channels is accepted. Anything else marks the processor
        // inactive.
        pcm16 = f.encoding == C.ENCODING_PCM_16BIT && f.channelCount > 0 && f.channelCount <= frame.length;
        if (!pcm16) return AudioFormat.NOT_SET;
        channels = f.channelCount;
        // The 8000 floor keeps coef() finite when the sample rate is unset or zero. Example: at
        // 48000 Hz and 60 ms, coef = 1 - exp(-1/2880), about 0.000347 per frame.
        int sr = Math.max(8000, f.sampleRate);
        smooth  = coef(sr, 0.40f);   // RMS window
        attack  = coef(sr, 0.060f);  // ~60 ms ride-down
        release = coef(sr, 1.5f);    // ~1.5 s ride-up
        gain = 1f; meanSq = 0f;
        return f;                    // passthrough - we never resample or remap
    }

    private static float coef(int sr, float tauS) { return (float) (1 - Math.exp(-1.0 / (sr * tauS))); }

    @Override public void queueInput(ByteBuffer in) {
        int rem = in.remaining();
        if (rem <= 0) return;
        ByteBuffer out = replaceOutputBuffer(rem);
        int m = mode;
        // OFF copies the bytes unchanged and leaves the ride state untouched.
        if (m == OFF) { out.put(in); ((Buffer) out).flip(); return; }

        float target = TARGET[m], up = MAX_UP[m], down = MAX_DN[m];
        // Only whole frames are processed. The position jump at the end skips any leftover bytes
        // without copying them.
        int frames = rem / (channels * 2);
        for (int i = 0; i < frames; i++) {
            float power = 0;
            for (int c = 0; c < channels; c++) {
                short s = in.getShort();
                frame[c] = s;
                power += (float) s * s;
            }
            meanSq += ((power / channels) - meanSq) * smooth;
            float rms = (float) Math.sqrt(meanSq);
            float want = rms > QUIET ? target / rms : gain;   // silence holds the last ride
            if (want > up) want = up;
            if (want < down) want = down;
            // The gain falls with the fast attack coefficient and rises with the slow release
            // coefficient.
            gain += (want - gain) * (want < gain ? attack : release);

            for (int c = 0; c < channels; c++) {              // peak limiter on the output
                float v = frame[c] * gain;
                // The limiter lowers the running gain itself, so later channels and frames stay
                // reduced until the release rides back up.
                if (v > LIMIT) { gain *= LIMIT / v; v = LIMIT; }
                else if (v < -LIMIT) { gain *= -LIMIT / v; v = -LIMIT; }
                // Clamped to ±32000 first, so the short cast cannot wrap.
                out.putShort((short) v);
            }
        }
        ((Buffer) in).position(in.limit());
        ((Buffer) out).flip();
    }

    @Override protected void onFlush() { gain = 1f; meanSq = 0f; }  // a new track must not inherit old music

    @Override protected void onReset() { pcm16 = false; gain = 1f; meanSq = 0f; }
}
