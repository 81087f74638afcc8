// Stand-in for AndroidX Media3's AudioSink (androidx.media3.exoplayer.audio): where decoded PCM goes.
package androidx.media3.exoplayer.audio;

import androidx.media3.common.audio.AudioProcessor;

import java.nio.ByteBuffer;

public interface AudioSink {
    /** Sets the input format for the next item's PCM and flushes what came before. */
    void configure(AudioProcessor.AudioFormat inputFormat);

    /** Takes PCM in that format, in native byte order; returns whether all of it was taken. */
    boolean handleBuffer(ByteBuffer buffer);

    void flush();

    /** Resets the processors when the player is released. */
    void reset();
}
