// Stand-in for AndroidX Media3's player engine (androidx.media3.exoplayer): a plain player with no renderer. It keeps
// a queue with a current index, a position that runs with the clock while playing, play-when-ready, the playback
// state, repeat and shuffle. Loading an item reads it whole through a DataSource; a WAV item's 16-bit PCM goes
// through the audio sink, and its header gives the duration after which the player moves on. Other formats are not
// decoded: their duration stays unknown. Listeners are called on the main looper.
package androidx.media3.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.audio.AudioSink;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Queue edits, seeks and item ends go through settle or update. settle starts a load on the single
 * background thread when the prepared player's current item has changed, and update tells
 * listeners only what differs from what they were last told, then reposts the end-of-item timer.
 * Unlike Media3, no timeline, play-when-ready, repeat or shuffle callback is ever sent.
 */
final class ExoPlayerImpl implements ExoPlayer {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<MediaItem> items = new ArrayList<>();
    private final Random random = new Random();
    private final AudioSink audioSink;
    private final DataSource.Factory dataSourceFactory;
    final DefaultLoadControl loadControl;
    /**
     * Only stored: Media3 pauses playback when audio becomes noisy, such as when headphones are
     * unplugged, if this is true, and nothing here does that.
     */
    final boolean handleAudioBecomingNoisy;
    /**
     * Audio attributes, focus handling and wake mode are only stored, whereas Media3 would request
     * audio focus and hold wake locks with them.
     */
    AudioAttributes audioAttributes;
    boolean handleAudioFocus;
    int wakeMode;

    /** Playback order: the indices in queue order, or shuffled with the current item first. */
    private int[] order = new int[0];
    private int index, state = STATE_IDLE, repeatMode = REPEAT_MODE_OFF;
    private boolean playWhenReady, shuffle;
    private long basePositionMs, baseTimeMs, durationMs = C.TIME_UNSET;
    /** The item the last load was for; a load whose generation is stale is dropped. */
    private MediaItem loaded;
    private int generation;
    /** What the listeners were last told. */
    private int lastState = STATE_IDLE;
    private boolean lastPlaying;
    private MediaItem lastItem;
    private final Runnable itemEnded = this::itemEnded;

    ExoPlayerImpl(AudioSink audioSink, DataSource.Factory dataSourceFactory, DefaultLoadControl loadControl,
                  boolean handleAudioBecomingNoisy) {
        this.audioSink = audioSink;
        this.dataSourceFactory = dataSourceFactory;
        this.loadControl = loadControl;
        this.handleAudioBecomingNoisy = handleAudioBecomingNoisy;
    }

    @Override public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
        this.audioAttributes = audioAttributes;
        this.handleAudioFocus = handleAudioFocus;
    }

    @Override public void setWakeMode(int wakeMode) { this.wakeMode = wakeMode; }

    @Override public void addListener(Listener listener) { listeners.add(listener); }

    @Override public void removeListener(Listener listener) { listeners.remove(listener); }

    // ---- queue ----

    @Override public void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        items.clear();
        items.addAll(mediaItems);
        // A startIndex past the end of a non-empty list is taken as it is, where Media3 throws
        // IllegalSeekPositionException.
        moveTo(items.isEmpty() ? 0 : startIndex, startPositionMs);
        queueChanged();
    }

    @Override public void addMediaItems(List<MediaItem> mediaItems) { addMediaItems(items.size(), mediaItems); }

    @Override public void addMediaItems(int at, List<MediaItem> mediaItems) {
        if (at < 0) throw new IllegalArgumentException("index " + at);
        at = Math.min(at, items.size());
        if (!items.isEmpty() && at <= index) index += mediaItems.size();
        items.addAll(at, mediaItems);
        queueChanged();
    }

    @Override public void removeMediaItem(int at) {
        items.remove(at);
        if (at < index) index--;
        else if (at == index) moveTo(Math.max(0, Math.min(index, items.size() - 1)), 0);
        queueChanged();
    }

    @Override public void moveMediaItem(int from, int to) {
        items.add(to, items.remove(from));
        if (from == index) index = to;
        else if (from < index && to >= index) index--;
        else if (from > index && to <= index) index++;
        queueChanged();
    }

    @Override public void clearMediaItems() {
        items.clear();
        moveTo(0, 0);
        queueChanged();
    }

    private void queueChanged() {
        reorder();
        settle(MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED);
    }

    @Override public int getMediaItemCount() { return items.size(); }

    @Override public MediaItem getMediaItemAt(int at) { return items.get(at); }

    @Override public MediaItem getCurrentMediaItem() { return items.isEmpty() ? null : items.get(index); }

    @Override public int getCurrentMediaItemIndex() { return index; }

    // ---- state ----

    @Override public void prepare() {
        if (state != STATE_IDLE) return;
        rebase();
        state = STATE_BUFFERING;
        loaded = null;
        settle(MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED);
    }

    @Override public void stop() {
        rebase();
        generation++;
        state = STATE_IDLE;
        loaded = null;
        update(MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED);
    }

    @Override public void release() {
        listeners.clear();
        stop();
        loader.execute(audioSink::reset);   // after a load that is under way
        loader.shutdown();
    }

    @Override public int getPlaybackState() { return state; }

    @Override public void setPlayWhenReady(boolean playWhenReady) {
        rebase();
        this.playWhenReady = playWhenReady;
        update(MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED);
    }

    @Override public boolean getPlayWhenReady() { return playWhenReady; }

    @Override public boolean isPlaying() { return playWhenReady && state == STATE_READY; }

    // ---- position ----

    @Override public void seekTo(long positionMs) { seekTo(index, positionMs); }

    @Override public void seekToDefaultPosition(int mediaItemIndex) { seekTo(mediaItemIndex, 0); }

    @Override public void seekTo(int mediaItemIndex, long positionMs) {
        if (mediaItemIndex < 0 || mediaItemIndex >= items.size()) return;
        PositionInfo old = positionInfo();
        moveTo(mediaItemIndex, positionMs);
        // A seek after the end plays the item again.
        if (state == STATE_ENDED) loaded = null;
        for (Listener l : listeners) l.onPositionDiscontinuity(old, positionInfo(), DISCONTINUITY_REASON_SEEK);
        settle(MEDIA_ITEM_TRANSITION_REASON_SEEK);
    }

    @Override public boolean hasNextMediaItem() { return neighbor(1) != C.INDEX_UNSET; }

    @Override public boolean hasPreviousMediaItem() { return neighbor(-1) != C.INDEX_UNSET; }

    @Override public void seekToNextMediaItem() {
        int i = neighbor(1);
        if (i != C.INDEX_UNSET) seekTo(i, 0);
    }

    @Override public void seekToPreviousMediaItem() {
        int i = neighbor(-1);
        if (i != C.INDEX_UNSET) seekTo(i, 0);
    }

    @Override public long getCurrentPosition() {
        long p = basePositionMs + (isPlaying() ? SystemClock.elapsedRealtime() - baseTimeMs : 0);
        return durationMs == C.TIME_UNSET ? p : Math.min(p, durationMs);
    }

    @Override public long getDuration() { return durationMs; }

    @Override public long getBufferedPosition() {
        return state == STATE_READY && durationMs != C.TIME_UNSET ? durationMs : getCurrentPosition();
    }

    // ---- repeat and shuffle ----

    @Override public void setRepeatMode(int repeatMode) { this.repeatMode = repeatMode; }

    @Override public int getRepeatMode() { return repeatMode; }

    @Override public void setShuffleModeEnabled(boolean shuffleModeEnabled) {
        if (shuffle == shuffleModeEnabled) return;
        shuffle = shuffleModeEnabled;
        reorder();
    }

    @Override public boolean getShuffleModeEnabled() { return shuffle; }

    private void reorder() {
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        if (!shuffle || order.length < 2) return;
        order[0] = index;
        order[index] = 0;
        for (int i = order.length - 1; i > 1; i--) {
            int j = 1 + random.nextInt(i);
            int t = order[i]; order[i] = order[j]; order[j] = t;
        }
    }

    /** The item step places away in playback order; with repeat all the order wraps. */
    private int neighbor(int step) {
        int n = order.length;
        if (n == 0) return C.INDEX_UNSET;
        int at = 0;
        while (order[at] != index) at++;
        at += step;
        if (at < 0 || at >= n) {
            if (repeatMode != REPEAT_MODE_ALL) return C.INDEX_UNSET;
            at = (at + n) % n;
        }
        return order[at];
    }

    // ---- playing ----

    private PositionInfo positionInfo() { return new PositionInfo(index, getCurrentPosition()); }

    /** Fixes the running position, so that a change made now starts from it. */
    private void rebase() {
        basePositionMs = getCurrentPosition();
        baseTimeMs = SystemClock.elapsedRealtime();
    }

    private void moveTo(int mediaItemIndex, long positionMs) {
        rebase();
        index = mediaItemIndex;
        basePositionMs = Math.max(0, positionMs);
    }

    /** Loads the current item when the prepared player has moved to another one, then tells the listeners. */
    private void settle(int reason) {
        MediaItem current = getCurrentMediaItem();
        if (state != STATE_IDLE) {
            if (current == null) {
                state = STATE_ENDED;
                loaded = null;
            } else if (current != loaded) {
                load(current);
            }
        }
        update(reason);
    }

    private void update(int reason) {
        MediaItem current = getCurrentMediaItem();
        if (current != lastItem) {
            lastItem = current;
            for (Listener l : listeners) l.onMediaItemTransition(current, reason);
        }
        if (state != lastState) {
            lastState = state;
            for (Listener l : listeners) l.onPlaybackStateChanged(lastState);
        }
        if (isPlaying() != lastPlaying) {
            lastPlaying = isPlaying();
            for (Listener l : listeners) l.onIsPlayingChanged(lastPlaying);
        }
        main.removeCallbacks(itemEnded);
        // With an unknown duration no end timer is posted, so a non-WAV item keeps playing and its
        // position grows without limit, where Media3 would end it at its real end.
        if (isPlaying() && durationMs != C.TIME_UNSET) {
            main.postDelayed(itemEnded, Math.max(0, durationMs - getCurrentPosition()));
        }
    }

    /** At the end of an item: the same one again with repeat one, else the next in order, else the end. */
    private void itemEnded() {
        if (!isPlaying()) return;
        int next = repeatMode == REPEAT_MODE_ONE ? index : neighbor(1);
        if (next == C.INDEX_UNSET) {
            rebase();
            state = STATE_ENDED;
            update(MEDIA_ITEM_TRANSITION_REASON_AUTO);
            return;
        }
        PositionInfo old = positionInfo();
        moveTo(next, 0);
        loaded = null;
        for (Listener l : listeners) l.onPositionDiscontinuity(old, positionInfo(), DISCONTINUITY_REASON_AUTO_TRANSITION);
        settle(old.mediaItemIndex == next ? MEDIA_ITEM_TRANSITION_REASON_REPEAT : MEDIA_ITEM_TRANSITION_REASON_AUTO);
    }

    private void load(MediaItem item) {
        loaded = item;
        state = STATE_BUFFERING;
        durationMs = C.TIME_UNSET;
        int gen = ++generation;
        loader.execute(() -> {
            Runnable done;
            try {
                long duration = read(item);
                done = () -> {
                    rebase();
                    durationMs = duration;
                    state = STATE_READY;
                    update(MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED);
                };
            } catch (Exception e) {
                done = () -> failed(e);
            }
            Runnable result = done;
            main.post(() -> { if (gen == generation) result.run(); });
        });
    }

    private void failed(Exception e) {
        rebase();
        state = STATE_IDLE;
        loaded = null;
        update(MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED);
        // Every failure gets one of two generic codes and onPlayerErrorChanged is not sent,
        // whereas Media3 reports specific codes and sends both callbacks.
        PlaybackException error = new PlaybackException(e.getMessage(), e, e instanceof IOException
                ? PlaybackException.ERROR_CODE_IO_UNSPECIFIED : PlaybackException.ERROR_CODE_UNSPECIFIED);
        for (Listener l : listeners) l.onPlayerError(error);
    }

    // ---- loading ----

    /** Reads the item to its end; returns its duration from a WAV header, or C.TIME_UNSET. */
    private long read(MediaItem item) throws IOException {
        DataSource source = dataSourceFactory.createDataSource();
        try {
            source.open(new DataSpec(item.localConfiguration.uri));
            byte[] b = new byte[8192];
            long duration = C.TIME_UNSET;
            if (fill(source, b, 12) == 12 && tag(b, 0, "RIFF") && tag(b, 8, "WAVE")) {
                int format = 0, channels = 0, rate = 0, bits = 0;
                while (fill(source, b, 8) == 8) {
                    long size = le(b, 4, 4);
                    if (tag(b, 0, "data")) {
                        long byteRate = (long) rate * channels * bits / 8;
                        if (byteRate > 0) duration = size * 1000 / byteRate;
                        if (format == 1 && bits == 16) {
                            pcm(source, b, size, new AudioProcessor.AudioFormat(rate, channels, C.ENCODING_PCM_16BIT));
                        }
                        break;
                    }
                    long padded = size + (size & 1);
                    if (tag(b, 0, "fmt ") && padded >= 16 && padded <= b.length) {
                        fill(source, b, (int) padded);
                        format = (int) le(b, 0, 2);
                        channels = (int) le(b, 2, 2);
                        rate = (int) le(b, 4, 4);
                        bits = (int) le(b, 14, 2);
                    } else {
                        for (long left = padded; left > 0; ) {
                            int n = fill(source, b, (int) Math.min(b.length, left));
                            if (n == 0) break;
                            left -= n;
                        }
                    }
                }
            }
            while (fill(source, b, b.length) > 0) { /* read to the end */ }
            return duration;
        } finally {
            source.close();
        }
    }

    /** Hands size bytes of PCM, in whole frames as they are read, through the audio sink. */
    private void pcm(DataSource source, byte[] b, long size, AudioProcessor.AudioFormat format) throws IOException {
        audioSink.configure(format);
        int frame = Math.max(1, format.channelCount * 2);
        int chunk = b.length / frame * frame;
        for (long left = size; left > 0; ) {
            int n = fill(source, b, (int) Math.min(chunk, left));
            if (n == 0) break;
            left -= n;
            ByteBuffer buffer = ByteBuffer.allocateDirect(n).order(ByteOrder.nativeOrder());
            buffer.put(b, 0, n).flip();
            audioSink.handleBuffer(buffer);
        }
    }

    /** Reads until length bytes are in b or the source ends; returns how many were read. */
    private static int fill(DataSource source, byte[] b, int length) throws IOException {
        int got = 0;
        while (got < length) {
            int n = source.read(b, got, length - got);
            if (n == C.RESULT_END_OF_INPUT) break;
            got += n;
        }
        return got;
    }

    private static boolean tag(byte[] b, int at, String id) {
        return new String(b, at, 4, StandardCharsets.ISO_8859_1).equals(id);
    }

    private static long le(byte[] b, int at, int bytes) {
        long v = 0;
        for (int i = bytes - 1; i >= 0; i--) v = (v << 8) | (b[at + i] & 0xFF);
        return v;
    }
}
