// Stand-in for AndroidX Media3's DefaultAudioSink (androidx.media3.exoplayer.audio): runs PCM through its audio
// processor chain. No AudioTrack (a device) is rebuilt, so the chain's output goes no further.
package androidx.media3.exoplayer.audio;

import android.content.Context;

import androidx.media3.common.audio.AudioProcessor;

import java.nio.ByteBuffer;

/**
 * configure passes each active processor's output format on to the next one, and handleBuffer runs
 * PCM through the active processors in order and always reports that all of it was taken. Media3's
 * sink returns false when its track is full, and the two output flags are never used here.
 */
public final class DefaultAudioSink implements AudioSink {
    public static final class DefaultAudioProcessorChain {
        private final AudioProcessor[] audioProcessors;

        public DefaultAudioProcessorChain(AudioProcessor... audioProcessors) {
            this.audioProcessors = audioProcessors.clone();
        }
    }

    public static final class Builder {
        private DefaultAudioProcessorChain chain = new DefaultAudioProcessorChain();
        private boolean enableFloatOutput, enableAudioTrackPlaybackParams;

        public Builder(Context context) {}

        public Builder setAudioProcessorChain(DefaultAudioProcessorChain chain) { this.chain = chain; return this; }

        public Builder setEnableFloatOutput(boolean enableFloatOutput) {
            this.enableFloatOutput = enableFloatOutput;
            return this;
        }

        public Builder setEnableAudioTrackPlaybackParams(boolean enableAudioTrackPlaybackParams) {
            this.enableAudioTrackPlaybackParams = enableAudioTrackPlaybackParams;
            return this;
        }

        public DefaultAudioSink build() { return new DefaultAudioSink(this); }
    }

    private final AudioProcessor[] processors;
    final boolean enableFloatOutput, enableAudioTrackPlaybackParams;

    private DefaultAudioSink(Builder b) {
        processors = b.chain.audioProcessors;
        enableFloatOutput = b.enableFloatOutput;
        enableAudioTrackPlaybackParams = b.enableAudioTrackPlaybackParams;
    }

    @Override public void configure(AudioProcessor.AudioFormat inputFormat) {
        AudioProcessor.AudioFormat format = inputFormat;
        for (AudioProcessor p : processors) {
            AudioProcessor.AudioFormat out = p.configure(format);
            if (p.isActive()) format = out;
        }
        flush();
    }

    @Override public boolean handleBuffer(ByteBuffer buffer) {
        for (AudioProcessor p : processors) {
            if (!p.isActive()) continue;
            p.queueInput(buffer);
            buffer = p.getOutput();
        }
        return true;
    }

    @Override public void flush() {
        for (AudioProcessor p : processors) p.flush();
    }

    @Override public void reset() {
        for (AudioProcessor p : processors) p.reset();
    }
}
