// Stand-in for AndroidX Media3's DefaultRenderersFactory (androidx.media3.exoplayer). No renderer is rebuilt: the
// factory only gives the player its audio sink.
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

public class DefaultRenderersFactory {
    private final Context context;

    public DefaultRenderersFactory(Context context) { this.context = context; }

    AudioSink audioSink() { return buildAudioSink(context, false, false); }

    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
                                       boolean enableAudioTrackPlaybackParams) {
        return new DefaultAudioSink.Builder(context)
                .setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                .build();
    }
}
