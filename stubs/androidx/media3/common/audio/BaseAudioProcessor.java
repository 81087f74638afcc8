// Stand-in for AndroidX Media3's BaseAudioProcessor (androidx.media3.common.audio): keeps the output format and
// the output buffer for a processor that implements onConfigure and queueInput.
package androidx.media3.common.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class BaseAudioProcessor implements AudioProcessor {
    private AudioFormat outputAudioFormat = AudioFormat.NOT_SET;
    private ByteBuffer buffer = EMPTY_BUFFER;
    private ByteBuffer outputBuffer = EMPTY_BUFFER;

    @Override public final AudioFormat configure(AudioFormat inputAudioFormat) {
        outputAudioFormat = onConfigure(inputAudioFormat);
        return outputAudioFormat;
    }

    @Override public boolean isActive() { return outputAudioFormat != AudioFormat.NOT_SET; }

    @Override public ByteBuffer getOutput() {
        ByteBuffer out = outputBuffer;
        outputBuffer = EMPTY_BUFFER;
        return out;
    }

    @Override public final void flush() {
        outputBuffer = EMPTY_BUFFER;
        onFlush();
    }

    @Override public final void reset() {
        flush();
        buffer = EMPTY_BUFFER;
        outputAudioFormat = AudioFormat.NOT_SET;
        onReset();
    }

    /** A cleared buffer of at least count bytes, which getOutput() returns next. */
    protected final ByteBuffer replaceOutputBuffer(int count) {
        if (buffer.capacity() < count) buffer = ByteBuffer.allocateDirect(count).order(ByteOrder.nativeOrder());
        else buffer.clear();
        outputBuffer = buffer;
        return buffer;
    }

    protected AudioFormat onConfigure(AudioFormat inputAudioFormat) { return AudioFormat.NOT_SET; }

    protected void onFlush() {}

    protected void onReset() {}
}
