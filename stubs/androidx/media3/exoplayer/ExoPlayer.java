// Stand-in for AndroidX Media3's ExoPlayer (androidx.media3.exoplayer): the interface and its builder. The engine
// is not rebuilt; build() gives the plain player in ExoPlayerImpl.
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

/**
 * Builder hands the audio sink, data source factory and load control to the plain player in
 * ExoPlayerImpl.
 */
public interface ExoPlayer extends Player {
    void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus);

    void setWakeMode(int wakeMode);

    final class Builder {
        private final DefaultRenderersFactory renderersFactory;
        private DefaultMediaSourceFactory mediaSourceFactory;
        private DefaultLoadControl loadControl = new DefaultLoadControl.Builder().build();
        private boolean handleAudioBecomingNoisy;

        public Builder(Context context, DefaultRenderersFactory renderersFactory) {
            this.renderersFactory = renderersFactory;
        }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        public Builder setLoadControl(DefaultLoadControl loadControl) {
            this.loadControl = loadControl;
            return this;
        }

        public Builder setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy) {
            this.handleAudioBecomingNoisy = handleAudioBecomingNoisy;
            return this;
        }

        /**
         * Needs setMediaSourceFactory first, else this throws NullPointerException; Media3 would
         * build a default media source factory itself.
         */
        public ExoPlayer build() {
            return new ExoPlayerImpl(renderersFactory.audioSink(), mediaSourceFactory.dataSourceFactory, loadControl,
                    handleAudioBecomingNoisy);
        }
    }
}
