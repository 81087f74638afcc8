/*
 * Keeps one process-wide media player, built on first use, and turns JSON queue and transport
 * commands into player calls. After each command or player event it pushes a JSONObject state
 * snapshot to the one registered Events listener. Player callbacks update counters shared with the
 * commands: stalls, and retries and skips, which commands reset. A transient error schedules one
 * delayed re-prepare of the same track; other errors are reported and skip forward. While playing,
 * a main-thread ticker pushes state every 500 ms after starting the playback service.
 * serviceDestroyed releases the player, and the next command builds a new one.
 */
package com.garmevan.musictune;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the single ExoPlayer instance (reads go through SmbDataSource) and
 * exposes a small command/state API.
 */
public class PlayerHolder {

    /**
     * With a value of 1, a track gets one delayed re-prepare per run of errors. The count starts
     * again once playback reaches READY or starts playing, or when a command resets it.
     */
    private static final int MAX_RETRIES = 1;
    /**
     * Pause between a transient error and the re-prepare done by the retry runnable.
     */
    private static final long RETRY_DELAY_MS = 1200;

    public interface Events {
        void onState(JSONObject state);
        void onError(String message);
    }

    /**
     * Created lazily in get() under the class lock and kept for the life of the process.
     */
    private static PlayerHolder INSTANCE;

    private final Context ctx;
    /**
     * The retry and ticker runnables are both posted here, so they run on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One processor for the lifetime of this holder: it sits in the audio sink of every player
     * that player() builds, so the chosen mode survives a release and rebuild, and state() reads
     * its gain.
     */
    private final LoudnessProcessor loudness = new LoudnessProcessor();
    private ExoPlayer player;
    private Events events;
    /**
     * True while the ticker loop is scheduled; pump() checks it so that only one loop runs at a
     * time.
     */
    private boolean ticking = false;
    /**
     * Counts entries into buffering in the middle of a track while playback is wanted. Only a
     * non-empty setQueue resets it.
     */
    private int stalls = 0;
    /**
     * Previous buffering flag, so that only the transition into buffering counts as a stall rather
     * than every repeated BUFFERING report.
     */
    private boolean wasBuffering = false;
    /**
     * Transient-error retries used on the current track, compared against MAX_RETRIES.
     */
    private int retries = 0;
    /**
     * Items skipped in a row after errors; once every item of the queue has failed, repeat-all
     * wraps to none of them again. It resets where retries does, except on the skip itself.
     */
    private int skips = 0;

    // Re-prepares an idle player after a transient error.
    private final Runnable retry = new Runnable() {
        // The player may have been released during the delay, or a command may already have
        // re-prepared or cleared it. The run only acts when items remain and the player is still
        // idle.
        @Override public void run() {
            ExoPlayer p = player;
            if (p == null) return;
            if (p.getMediaItemCount() > 0 && p.getPlaybackState() == Player.STATE_IDLE) {
                p.prepare();
                tick();
            }
        }
    };

    /**
     * Reposts itself every 500 ms. The flag is checked on each run, so a run that was already
     * queued before pump(false) exits without reposting.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (!ticking) return;
            tick();
            main.postDelayed(this, 500);
        }
    };

    private PlayerHolder(Context ctx) {
        // The application context is kept so the singleton does not hold on to whatever activity
        // or service first called get().
        this.ctx = ctx.getApplicationContext();
    }

    /**
     * Synchronized so that two first calls at once cannot create two holders; the ctx passed to
     * any later call is ignored.
     */
    public static synchronized PlayerHolder get(Context ctx) {
        if (INSTANCE == null) INSTANCE = new PlayerHolder(ctx);
        return INSTANCE;
    }

    // ---- volume normalization ------------------------------------------------

    public void setNormalize(int mode) { loudness.setMode(mode); tick(); }
    public int normalizeMode() { return loudness.getMode(); }
    public float normalizeGainDb() { return loudness.gainDb(); }

    /**
     * Replaces any earlier listener; passing null makes tick() a no-op.
     */
    public void setEvents(Events e) { this.events = e; }

    /**
     * Every command goes through this method, so any of them rebuilds the player after
     * serviceDestroyed has cleared it.
     */
    public ExoPlayer player() {
        if (player != null) return player;
        // Buffers at least 30 s and at most 180 s ahead. Starts playback once 2 s is buffered, or
        // 5 s after a rebuffer.
        DefaultLoadControl load = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(30000, 180000, 2000, 5000)
                .build();
        // Overrides audio sink creation to make the loudness processor the sink's processor chain.
        player = new ExoPlayer.Builder(ctx, new DefaultRenderersFactory(ctx) {
                    @Override
                    protected AudioSink buildAudioSink(Context context,
                                                       boolean enableFloatOutput,
                                                       boolean enableAudioTrackPlaybackParams) {
                        DefaultAudioSink.Builder b = new DefaultAudioSink.Builder(context);
                        b.setAudioProcessorChain(
                                new DefaultAudioSink.DefaultAudioProcessorChain(loudness));
                        // Float output is forced off whatever the caller asks; the playback-params
                        // flag is passed through unchanged.
                        b.setEnableFloatOutput(false);
                        b.setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams);
                        return b.build();
                    }
                })
                .setMediaSourceFactory(new DefaultMediaSourceFactory(new SmbDataSource.Factory(ctx)))
                .setLoadControl(load)
                .setHandleAudioBecomingNoisy(true)
                .build();
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build();
        // The second argument hands audio focus handling to the player, so it reacts to focus loss
        // from other apps.
        player.setAudioAttributes(attrs, true);
        player.setWakeMode(C.WAKE_MODE_NETWORK);   // keep CPU and Wi-Fi awake while streaming
        player.addListener(new Player.Listener() {
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                // Actual playback proves the current track works, so the retry and skip runs both
                // end here.
                if (isPlaying) retries = skips = 0;
                tick();
                pump(isPlaying);
            }
            @Override public void onPlaybackStateChanged(int playbackState) {
                boolean buffering = playbackState == Player.STATE_BUFFERING;
                // Only counts entry into buffering more than 1 s into a track while playWhenReady
                // is set. Example: the initial load at 0 ms is not counted, but a rebuffer at
                // 45,000 ms is.
                if (buffering && !wasBuffering && player.getPlayWhenReady()
                        && player.getCurrentPosition() > 1000) {
                    stalls++;
                }
                wasBuffering = buffering;
                // Reaching READY also ends the retry and skip runs, even while paused.
                if (playbackState == Player.STATE_READY) retries = skips = 0;
                tick();
            }
            @Override public void onMediaItemTransition(MediaItem item, int reason) {
                tick();
            }
            @Override public void onPositionDiscontinuity(Player.PositionInfo o, Player.PositionInfo n, int reason) {
                tick();
            }
            @Override public void onPlayerError(PlaybackException e) {
                // On a transient error, retry the same track once after a pause
                // instead of jumping away.
                if (PlaybackPolicy.isTransient(e.errorCode) && retries < MAX_RETRIES
                        && player.getMediaItemCount() > 0) {
                    retries++;
                    main.removeCallbacks(retry);
                    main.postDelayed(retry, RETRY_DELAY_MS);
                    tick();
                    return;
                }
                // Cleared so that the next track, if one is reached, gets its own transient retry.
                retries = 0;
                // Message is the error code name, then up to four causes (depth 0 to 3 pass the
                // check), each as class name and optional message. The current item's path in
                // brackets is added last.
                StringBuilder m = new StringBuilder(e.getErrorCodeName());
                Throwable c = e.getCause();
                int depth = 0;
                while (c != null && depth++ < 4) {
                    m.append(" <- ").append(c.getClass().getSimpleName());
                    if (c.getMessage() != null) m.append(": ").append(c.getMessage());
                    c = c.getCause();
                }
                MediaItem cur = player.getCurrentMediaItem();
                if (cur != null && cur.localConfiguration != null)
                    m.append("  [").append(cur.localConfiguration.uri.getPath()).append(']');
                if (events != null) events.onError(m.toString());
                // Go to the next track (not the same one), and only if one exists that has not
                // failed in this run of skips.
                try {
                    // The pre-increment counts this skip before comparing. Example with 3 items
                    // under repeat-all: failures give skips 1, 2, then 3, and the third is not
                    // below 3, so the player stays on the third failed track. Any exception from
                    // the seek is swallowed.
                    if (player.hasNextMediaItem() && ++skips < player.getMediaItemCount()) {
                        player.seekToNextMediaItem();
                        // An error leaves the player idle, so the new item must be prepared before
                        // it can play.
                        player.prepare();
                    }
                } catch (Exception ignored) {
                }
                tick();
            }
        });
        return player;
    }

    // ---- foreground service pump --------------------------------------------

    private void pump(boolean playing) {
        // Starts the service and the ticker once per run of playback. A failed startService is
        // ignored and ticking still begins.
        if (playing && !ticking) {
            try { ctx.startService(new Intent(ctx, PlaybackService.class)); } catch (Exception ignored) {}
            ticking = true;
            main.post(ticker);
        } else if (!playing) {
            ticking = false;
            main.removeCallbacks(ticker);
        }
    }

    // ---- state ---------------------------------------------------------------

    public void tick() {
        // Builds a fresh snapshot each time, so every call does the full read of the player and
        // counters.
        if (events != null) events.onState(state());
    }

    /**
     * Before a player exists it returns a fixed idle snapshot without the stalls, network,
     * normalize or metadata keys. Any exception while filling stops the filling, and the keys put
     * so far are still returned.
     */
    public JSONObject state() {
        JSONObject o = new JSONObject();
        try {
            ExoPlayer p = player;
            if (p == null) {
                o.put("playing", false).put("index", -1)
                 .put("playbackState", Player.STATE_IDLE).put("playWhenReady", false)
                 .put("positionMs", 0).put("durationMs", 0).put("buffering", false);
                return o;
            }
            // An unknown duration (TIME_UNSET) is reported as 0.
            long dur = p.getDuration();
            o.put("playing", p.isPlaying())
             .put("playbackState", p.getPlaybackState())
             .put("playWhenReady", p.getPlayWhenReady())
             .put("index", p.getMediaItemCount() == 0 ? -1 : p.getCurrentMediaItemIndex())
             .put("positionMs", Math.max(0, p.getCurrentPosition()))
             .put("durationMs", dur == C.TIME_UNSET ? 0 : Math.max(0, dur))
             .put("buffering", p.getPlaybackState() == Player.STATE_BUFFERING)
             .put("ended", p.getPlaybackState() == Player.STATE_ENDED)
             .put("stalls", stalls)
             .put("bufferedMs", Math.max(0, p.getBufferedPosition() - p.getCurrentPosition()));
            long b = SmbDataSource.BYTES.get();
            long ms = SmbDataSource.MILLIS.get();
            // KB per second over time spent inside SMB reads only, cumulative since the last
            // resetCounters. Example: 5,242,880 bytes over 2,000 ms gives 5120 KB / 2 s = 2560.
            o.put("netKbps", ms > 0 ? Math.round((b / 1024.0) / (ms / 1000.0)) : 0)
             .put("netReads", SmbDataSource.READS.get());
            o.put("normalize", loudness.getMode())
             .put("normalizeDb", Math.round(loudness.gainDb() * 10f) / 10.0);
            MediaItem cur = p.getCurrentMediaItem();
            if (cur != null && cur.mediaMetadata != null) {
                CharSequence t = cur.mediaMetadata.title;
                CharSequence ar = cur.mediaMetadata.artist;
                CharSequence al = cur.mediaMetadata.albumTitle;
                if (t != null)  o.put("title", t.toString());
                if (ar != null) o.put("artist", ar.toString());
                if (al != null) o.put("album", al.toString());
            }
        } catch (Exception ignored) {}
        return o;
    }

    // ---- queue / transport ---------------------------------------------------

    public static MediaItem item(JSONObject it) {
        // Missing keys default to empty strings, and name falls back to path. Without a title, the
        // label is the file name up to its last dot: "song.mp3" becomes "song". ".flac" keeps its
        // full name because d > 0 fails.
        String sid = it.optString("sid", "");
        String path = it.optString("path", "");
        String fileName = it.optString("name", path);
        String label = it.optString("title", "");
        if (label.isEmpty()) {
            int d = fileName.lastIndexOf('.');
            label = d > 0 ? fileName.substring(0, d) : fileName;
        }
        MediaMetadata meta = new MediaMetadata.Builder()
                .setTitle(label)
                .setArtist(it.optString("artist", ""))
                .setAlbumTitle(it.optString("album", ""))
                .setIsBrowsable(false)
                .setIsPlayable(true)
                .build();
        return new MediaItem.Builder()
                .setUri(SmbDataSource.uriFor(sid, path))
                .setMediaId(sid + "|" + path)
                .setMediaMetadata(meta)
                .build();
    }

    /**
     * A null array gives an empty list. Entries that are not objects are dropped, so later items
     * move to lower indexes.
     */
    public static List<MediaItem> items(JSONArray arr) {
        List<MediaItem> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i);
            if (it != null) out.add(item(it));
        }
        return out;
    }

    public void setQueue(JSONArray arr, int startIndex, long startPositionMs,
                         boolean autoplay, String repeat, boolean shuffle) {
        // The order matters: repeat and shuffle are applied first, then any pending retry is
        // cancelled and the counters are reset. An empty list only stops and clears the player.
        ExoPlayer p = player();
        List<MediaItem> items = items(arr);
        applyRepeat(repeat);
        p.setShuffleModeEnabled(shuffle);
        main.removeCallbacks(retry);
        retries = skips = 0;
        if (items.isEmpty()) {
            p.stop();
            p.clearMediaItems();
            tick();
            return;
        }
        // Stall and network counters restart for each new non-empty queue.
        stalls = 0;
        SmbDataSource.resetCounters();
        // The start index is clamped into the list: 7 with 5 items gives 4, and -2 gives 0. A
        // negative position becomes 0.
        p.setMediaItems(items, Math.max(0, Math.min(startIndex, items.size() - 1)),
                Math.max(0, startPositionMs));
        // Prepare even when not autoplaying.
        p.prepare();
        // When autoplay is false, the queue is loaded but held paused.
        p.setPlayWhenReady(autoplay);
        // The ticker and service start at once, before onIsPlayingChanged reports playback.
        if (autoplay) pump(true);
        tick();
    }

    /**
     * Any other value, including null or an unknown string, turns repeat off.
     */
    public void applyRepeat(String repeat) {
        ExoPlayer p = player();
        if ("one".equals(repeat)) p.setRepeatMode(Player.REPEAT_MODE_ONE);
        else if ("all".equals(repeat)) p.setRepeatMode(Player.REPEAT_MODE_ALL);
        else p.setRepeatMode(Player.REPEAT_MODE_OFF);
    }

    public void add(JSONArray arr) {
        player().addMediaItems(items(arr));
        tick();
    }

    public void insert(int index, JSONArray arr) {
        player().addMediaItems(index, items(arr));
        tick();
    }

    /**
     * An out-of-range index is ignored, but state is still pushed.
     */
    public void remove(int index) {
        ExoPlayer p = player();
        if (index >= 0 && index < p.getMediaItemCount()) p.removeMediaItem(index);
        tick();
    }

    /**
     * Both indexes must lie inside the current queue, or nothing moves.
     */
    public void move(int from, int to) {
        ExoPlayer p = player();
        int n = p.getMediaItemCount();
        if (from >= 0 && from < n && to >= 0 && to < n) p.moveMediaItem(from, to);
        tick();
    }

    /**
     * Restarts the chosen item from 0 and forces playback; an out-of-range index only pushes
     * state.
     */
    public void jump(int index) {
        ExoPlayer p = player();
        if (index >= 0 && index < p.getMediaItemCount()) {
            retries = skips = 0;
            p.seekTo(index, 0);
            PlaybackPolicy.revive(p);   // lift a parked error/ended player and resume
            p.setPlayWhenReady(true);
            pump(true);
        }
        tick();
    }

    /** Resumes playback, reviving a parked player first. */
    public void play() {
        ExoPlayer p = player();
        retries = skips = 0;
        PlaybackPolicy.revive(p);
        p.setPlayWhenReady(true);
        pump(true);
        tick();
    }

    public void pause() {
        player().setPlayWhenReady(false);
        tick();
    }

    /**
     * PlaybackPolicy.shouldPlay decides the direction, and play() also revives a parked player.
     */
    public void toggle() {
        if (PlaybackPolicy.shouldPlay(player())) play(); else pause();
    }

    /**
     * With no next item, for example on the last track with repeat off, nothing changes and state
     * is only pushed.
     */
    public void next() {
        ExoPlayer p = player();
        if (p.hasNextMediaItem()) {
            retries = skips = 0;
            p.seekToNextMediaItem();
            PlaybackPolicy.revive(p);
            p.setPlayWhenReady(true);   // an error-parked player must lift and play the new track
        }
        tick();
    }

    /**
     * Past 3000 ms it restarts the current track; otherwise it goes to the previous item, or
     * restarts when there is none. Example: at 2500 ms on the first track with repeat off, it
     * seeks to 0.
     */
    public void prev() {
        ExoPlayer p = player();
        retries = skips = 0;
        if (p.getCurrentPosition() > 3000) p.seekTo(0);
        else if (p.hasPreviousMediaItem()) p.seekToPreviousMediaItem();
        else p.seekTo(0);
        PlaybackPolicy.revive(p);
        p.setPlayWhenReady(true);
        tick();
    }

    public void serviceDestroyed() {
        // Order matters: the ticker and the pending retry are cancelled before release. Nulling
        // the field makes the retry exit and lets player() rebuild the player.
        pump(false);
        main.removeCallbacks(retry);
        if (player != null) player.release();
        player = null;
    }

    public void seek(long ms) {
        // Negative targets are clamped to 0.
        player().seekTo(Math.max(0, ms));
        tick();
    }

    /** Stops playback and clears the queue. */
    public void stop() {
        // Cancels any pending retry before clearing, so that it cannot re-prepare an emptied
        // player.
        ExoPlayer p = player();
        main.removeCallbacks(retry);
        retries = skips = 0;
        p.stop();
        p.clearMediaItems();
        pump(false);
        tick();
    }

    public void setShuffle(boolean on) {
        player().setShuffleModeEnabled(on);
        tick();
    }
}
