// Stand-in for AndroidX Media3's AudioProcessor (androidx.media3.common.audio): a step in the audio sink's chain.
package androidx.media3.common.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public interface AudioProcessor {
    ByteBuffer EMPTY_BUFFER = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());

    final class AudioFormat {
        public static final AudioFormat NOT_SET = new AudioFormat(-1, -1, -1);

        public final int sampleRate;
        public final int channelCount;
        public final int encoding;

        public AudioFormat(int sampleRate, int channelCount, int encoding) {
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.encoding = encoding;
        }
    }

    /** Returns the output format, or NOT_SET when the processor is inactive for this input. */
    AudioFormat configure(AudioFormat inputAudioFormat);
    boolean isActive();
    void queueInput(ByteBuffer inputBuffer);
    ByteBuffer getOutput();
    void flush();
    void reset();
}
