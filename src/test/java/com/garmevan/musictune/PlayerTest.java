/*
 * Robolectric tests of queue editing, transport commands, repeat and shuffle, SMB streaming with
 * one retry per failing item, loudness normalization and media keys. All of these go through
 * plugin calls on WebApp, with results read straight from PlayerHolder's state. LoudnessProcessor
 * and SmbDataSource are also tested directly. Playback time moves only as the main looper is idled
 * with idle(ms), so positions match the idled time exactly. start() must run first because it sets
 * app and vol, which tracks and the other helpers use.
 */
package com.garmevan.musictune;

import static com.garmevan.musictune.LibraryTest.put;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.datasource.DataSpec;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Set by start(). PlaybackServiceTest also reads both fields.
     */
    WebApp app;
    String vol;

    /** Starts the app with local WAVs a (12 s), b (1 s), c (1 s), an mp3 and an empty file, and the SMB share. */
    void start() throws Exception {
        // d.mp3 is 100 zero bytes and zero.wav is empty, giving items that fail to play.
        File root = Environment.getExternalStorageDirectory();
        // 8000 Hz mono for 12 s gives 96000 frames, later reported as a 12000 ms duration.
        put(root, "p/a.wav", Audio.wav(8000, 1, 12, 1000, new byte[0]));
        put(root, "p/b.wav", Audio.wav(8000, 2, 1, 1000, new byte[0]));
        put(root, "p/c.wav", Audio.wav(8000, 1, 1, 1000, new byte[0]));
        put(root, "p/d.mp3", new byte[100]);
        put(root, "p/zero.wav", new byte[0]);
        app = new WebApp();
        app.call("saveServer", LibraryTest.GUEST);
        vol = LibraryTest.localId(app);
    }

    /**
     * A leading "smb:" selects the "nas" server and is stripped from path and name. Other names
     * use the local volume. For example, tracks("smb:s.wav") gives
     * [{sid:'nas',path:'p/s.wav',name:'s.wav'}]. The length check skips the comma before the first
     * item, since the builder already holds "[".
     */
    String tracks(String... names) {
        StringBuilder b = new StringBuilder("[");
        for (String n : names) {
            String sid = n.startsWith("smb:") ? "nas" : vol;
            b.append(b.length() > 1 ? "," : "").append("{sid:'").append(sid).append("',path:'p/")
                    .append(n.replace("smb:", "")).append("',name:'").append(n.replace("smb:", "")).append("'}");
        }
        return b.append(']').toString();
    }

    /**
     * Reads the state from the holder without a plugin call.
     */
    JSONObject state() { return PlayerHolder.get(app.activity).state(); }

    void awaitPlaying(int index) {
        WebApp.await(() -> state().optBoolean("playing") && state().optInt("index") == index);
    }

    /**
     * Advances the paused main looper's clock by ms, running tasks that fall due.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test public void queueIsSetEditedAndListedInTheSnapshot() throws Exception {
        start();
        // Index 7 is past the three items and ends at the last one, 2. Without play:true the
        // player is not set to play.
        app.call("setQueue", "{tracks:[{sid:'" + vol + "',path:'p/a.wav',name:'a.wav',title:'Song A',artist:'Ar',"
                + "album:'Al'}," + tracks("b.wav", "c.wav").substring(1) + ",index:7,positionMs:500,repeat:'all'}");
        JSObject snap = app.call("snapshot", "{}");
        assertEquals(2, snap.getInt("index"));
        assertEquals(500, snap.getInt("positionMs"));
        assertFalse(snap.getBoolean("playWhenReady"));
        assertEquals("all", snap.getString("repeat"));
        assertFalse(snap.getBoolean("shuffle"));
        JSONObject first = snap.getJSONArray("queue").getJSONObject(0);
        // Fields come back in the order given, and the serializer writes "/" as "\/".
        assertEquals("{\"sid\":\"" + vol + "\",\"path\":\"p\\/a.wav\",\"name\":\"a.wav\",\"title\":\"Song A\","
                + "\"artist\":\"Ar\",\"album\":\"Al\"}", first.toString());

        app.call("queueAdd", "{tracks:" + tracks("d.mp3") + "}");
        app.call("queueInsert", "{index:0,tracks:" + tracks("zero.wav") + "}");
        assertEquals("zero.wav a.wav b.wav c.wav d.mp3", names());
        // Inserting at 0 shifts the current c.wav from index 2 to 3.
        assertEquals(3, state().getInt("index"));
        // Moving 3 to 0 gives c zero a b d. Removing index 2 drops a.wav, and c.wav stays current
        // at 0.
        app.call("queueMove", "{from:3,to:0}");
        app.call("queueRemove", "{index:2}");
        assertEquals("c.wav zero.wav b.wav d.mp3", names());
        assertEquals(0, state().getInt("index"));
        assertTrue(app.reject("queueInsert", "{index:-1,tracks:" + tracks("c.wav") + "}").contains("IllegalArgument"));

        app.call("jump", "{index:2}");
        awaitPlaying(2);
        app.call("queueAdd", "{tracks:[{path:'p/c.wav'}]}");   // an item without a server
        // A queued item without a server makes snapshot fail with this message.
        assertEquals("Cannot read active playback", app.reject("snapshot", "{}"));
        app.call("setQueue", "{tracks:[]}");
        snap = app.call("snapshot", "{}");
        assertEquals(0, snap.getJSONArray("queue").length());
        assertEquals(-1, snap.getInt("index"));
        // 1 is media3's Player.STATE_IDLE.
        assertEquals(1, snap.getInt("playbackState"));
    }

    /**
     * Queue names in queue order, unsorted, unlike LibraryTest.names.
     */
    String names() throws Exception {
        JSONArray q = app.call("snapshot", "{}").getJSONArray("queue");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < q.length(); i++) b.append(i > 0 ? " " : "").append(q.getJSONObject(i).getString("name"));
        return b.toString();
    }

    @Test public void transportCommandsDriveThePlayerAndPushState() throws Exception {
        start();
        List<JSObject> states = app.listen("state");
        app.call("setQueue", "{tracks:" + tracks("a.wav", "b.wav") + ",play:true}");
        awaitPlaying(0);
        assertEquals(12000, state().getInt("durationMs"));
        idle(1000);
        assertEquals(1000, state().getInt("positionMs"));
        app.call("pause", "{}");
        idle(1000);
        assertFalse(state().getBoolean("playing"));
        assertEquals(1000, state().getInt("positionMs"));
        app.call("toggle", "{}");
        assertTrue(state().getBoolean("playing"));
        app.call("seek", "{positionMs:3500}");
        // Seeking to 3500 first puts the position past 3 s, so prev restarts the item instead of
        // going back.
        app.call("prev", "{}");   // past 3 s: the same item again
        assertEquals(0, state().getInt("index"));
        assertEquals(0, state().getInt("positionMs"));
        app.call("next", "{}");
        awaitPlaying(1);
        // At the start of b, prev goes back to a.
        app.call("prev", "{}");
        awaitPlaying(0);
        // 11900 plus 100 ms idled reaches the 12000 ms end of a.
        app.call("seek", "{positionMs:11900}");
        idle(100);   // the end of a: on to b
        awaitPlaying(1);
        idle(1000);   // the end of the last item
        assertTrue(state().getBoolean("ended"));
        assertFalse(state().getBoolean("playing"));
        app.call("toggle", "{}");   // revives the ended player
        awaitPlaying(1);
        app.call("stop", "{}");
        assertEquals(-1, state().getInt("index"));
        assertEquals(1, state().getInt("playbackState"));
        // The last pushed "state" event matches the stopped player. Many events were pushed along
        // the way.
        JSObject last = states.get(states.size() - 1);
        assertEquals(-1, last.getInt("index"));
        assertTrue(states.size() > 10);
    }

    @Test public void repeatAndShuffleChooseTheNextItem() throws Exception {
        start();
        // b lasts 1 s, so after 1000 ms repeat one is back on index 0.
        app.call("setQueue", "{tracks:" + tracks("b.wav", "c.wav") + ",play:true,repeat:'one'}");
        awaitPlaying(0);
        idle(1000);
        awaitPlaying(0);   // repeat one plays b again
        app.call("setRepeat", "{mode:'all'}");
        app.call("next", "{}");
        awaitPlaying(1);
        app.call("next", "{}");   // wraps
        awaitPlaying(0);
        idle(1000);
        awaitPlaying(1);
        idle(1000);
        awaitPlaying(0);

        // Six queue entries, a and b twice at separate indices. seen counts indices, so five nexts
        // after the first must visit each index once.
        app.call("setQueue", "{tracks:" + tracks("a.wav", "b.wav", "c.wav", "d.mp3", "a.wav", "b.wav") + ",play:true}");
        app.call("setShuffle", "{on:true}");
        assertTrue(app.call("snapshot", "{}").getBoolean("shuffle"));
        Set<Integer> seen = new HashSet<>();
        seen.add(state().getInt("index"));
        for (int i = 0; i < 5; i++) {
            app.call("next", "{}");
            seen.add(state().getInt("index"));
        }
        assertEquals(6, seen.size());
        int at = state().getInt("index");
        app.call("next", "{}");   // the shuffled order has ended
        assertEquals(at, state().getInt("index"));
    }

    /**
     * s.wav exists on the share. zero.wav is empty and gone.wav is absent from the share, so both
     * fail.
     */
    @Test public void smbItemsStreamAndFailingItemsAreRetriedOnceThenSkipped() throws Exception {
        put(Smb.share("music"), "p/s.wav", Audio.wav(8000, 1, 1, 1000, new byte[0]));
        start();
        List<JSObject> errors = app.listen("error");
        app.call("setQueue", "{tracks:" + tracks("smb:s.wav", "zero.wav", "smb:gone.wav", "c.wav") + ",play:true}");
        awaitPlaying(0);
        // Playing from SMB must count network reads and report a rate.
        assertTrue(state().getInt("netReads") > 0);
        assertTrue(state().has("netKbps"));

        app.call("next", "{}");
        // zero.wav has failed and the player is idle. No error is reported after 1100 ms, and one
        // is reported within 1200 ms, after the single retry.
        WebApp.await(() -> state().optInt("playbackState") == 1);
        idle(1100);
        assertEquals(0, errors.size());
        idle(100);   // the one retry, then the error and the next item
        WebApp.await(() -> errors.size() == 1 && state().optInt("index") == 2);
        // The message gives the error code name, the cause's class and message, then the path in
        // brackets.
        assertEquals("ERROR_CODE_IO_UNSPECIFIED <- IOException: empty or unreadable: p/zero.wav  [/p/zero.wav]",
                errors.get(0).getString("message"));
        WebApp.await(() -> state().optInt("playbackState") == 1);
        // gone.wav follows the same retry cycle, then c.wav plays at index 3.
        idle(1200);
        awaitPlaying(3);
        assertEquals(2, errors.size());
        assertTrue(errors.get(1).getString("message"), errors.get(1).getString("message")
                .matches("ERROR_CODE_IO_UNSPECIFIED <- SmbException: .*\\[/p/gone.wav]"));

        app.call("setQueue", "{tracks:" + tracks("zero.wav") + ",play:true,repeat:'all'}");
        for (int i = 0; i < 3; i++) {   // the retry; then repeat all would wrap to the same failed item
            WebApp.await(() -> state().optInt("playbackState") == 1);
            idle(1300);
        }
        // Only one more error, three in all: the failed item is not replayed endlessly.
        WebApp.await(() -> state().optInt("playbackState") == 1);
        assertEquals(3, errors.size());
    }

    @Test public void normalizeRidesQuietAndLoudWavsWithinTheModesLimits() throws Exception {
        put(Environment.getExternalStorageDirectory(), "p/quiet.wav", Audio.wav(8000, 1, 5, 300, new byte[0]));
        put(Environment.getExternalStorageDirectory(), "p/loud.wav", Audio.wav(8000, 2, 2, 30000, new byte[0]));
        start();
        // One row per mode, giving quiet min and max, then loud min and max, in dB. Mode 0 must
        // leave gain at 0, and higher modes boost the quiet file and cut the loud one by more.
        double[][] limits = { { 0, 0, 0, 0 }, { 6, 8, -8, -7 }, { 12, 14, -12, -10 } };
        for (int mode = 0; mode <= 2; mode++) {
            app.call("setNormalize", "{mode:" + mode + "}");
            for (int loud = 0; loud <= 1; loud++) {
                app.call("setQueue", "{tracks:" + tracks(loud == 1 ? "loud.wav" : "quiet.wav") + ",play:true}");
                awaitPlaying(0);
                double db = state().getDouble("normalizeDb");
                assertEquals(mode, state().getInt("normalize"));
                assertTrue(mode + " " + loud + ": " + db, db >= limits[mode][2 * loud] && db <= limits[mode][2 * loud + 1]);
            }
        }
    }

    @Test public void mediaKeysDriveTheSharedPlayer() throws Exception {
        start();
        app.call("setQueue", "{tracks:" + tracks("a.wav", "b.wav") + ",play:true}");
        awaitPlaying(0);
        // Play/pause toggles the player to paused, and the headset hook toggles it back to
        // playing.
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(state().getBoolean("playWhenReady"));
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(state().getBoolean("playing"));
        idle(500);
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        // Fast forward from 500 ms lands on 10500. Two rewinds from there end at 0.
        assertEquals(10500, state().getInt("positionMs"));
        key(KeyEvent.KEYCODE_MEDIA_REWIND);
        key(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(0, state().getInt("positionMs"));
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        awaitPlaying(1);
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        awaitPlaying(0);
        // Stop only clears playWhenReady here, since PLAY resumes afterwards.
        key(KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(state().getBoolean("playWhenReady"));
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(state().getBoolean("playing"));
        // a repeat and the key-up do nothing more
        assertTrue(app.activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_MEDIA_PAUSE, 1)));
        assertTrue(app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        assertTrue(state().getBoolean("playing"));
    }

    /**
     * The down event must be consumed. The up event's result is ignored.
     */
    void key(int code) {
        assertTrue(app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test public void loudnessOffLeavesSamplesAndTheLimiterHoldsPeaks() {
        LoudnessProcessor p = new LoudnessProcessor();
        // Formats other than 16-bit PCM are refused with NOT_SET.
        assertEquals(AudioProcessor.AudioFormat.NOT_SET, p.configure(new AudioProcessor.AudioFormat(8000, 1, 4)));
        p.configure(new AudioProcessor.AudioFormat(8000, 1, C.ENCODING_PCM_16BIT));
        ByteBuffer quiet = pcm(3, 300), burst = pcm(0.2, 20000);
        // A duplicate is queued so quiet keeps its own position for the equality check. With the
        // mode off, output equals input.
        p.queueInput(quiet.duplicate().order(ByteOrder.nativeOrder()));
        assertEquals(quiet, p.getOutput());

        // STRONG mode rides the 3 s quiet tone up by more than 10 dB. The loud burst that follows
        // would clip at that gain, so the limiter must hold peaks between 31000 and 32000 and pull
        // the gain below 0 dB.
        p.setMode(LoudnessProcessor.STRONG);
        p.queueInput(quiet);
        p.getOutput();
        float rode = p.gainDb();
        p.queueInput(burst);
        ByteBuffer out = p.getOutput();
        int peak = 0;
        while (out.hasRemaining()) peak = Math.max(peak, Math.abs(out.getShort()));
        assertTrue(rode + " dB", rode > 10);
        assertTrue("peak " + peak, peak <= 32000 && peak > 31000);
        assertTrue(p.gainDb() < 0);
    }

    /**
     * A direct buffer in native order, as media3 audio processors take, holding a 440 Hz mono sine
     * at 8000 Hz, flipped ready to read.
     */
    static ByteBuffer pcm(double seconds, int amplitude) {
        ByteBuffer b = ByteBuffer.allocateDirect((int) (8000 * seconds) * 2).order(ByteOrder.nativeOrder());
        for (int i = 0; b.hasRemaining(); i++) b.putShort((short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 8000)));
        return b.flip();
    }

    /**
     * The name with a space and "#" must survive uriFor for both the local and the SMB copy. open
     * returns the length to be read: 20 for the given range, 10 left from 90 when the length is
     * unset. Opening past the 100-byte end throws.
     */
    @Test public void smbDataSourceReadsTheAskedRange() throws Exception {
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        put(Environment.getExternalStorageDirectory(), "r/x y#1.bin", data);
        put(Smb.share("music"), "r/x y#1.bin", data);
        start();
        // Zeroes the static counters so READS reflects only this test.
        SmbDataSource.resetCounters();
        for (String sid : new String[]{ vol, "nas" }) {
            SmbDataSource s = new SmbDataSource(app.activity);
            Uri uri = SmbDataSource.uriFor(sid, "\\r\\x y#1.bin");
            assertEquals(20, s.open(new DataSpec(uri, 10, 20)));
            assertArrayEquals(Arrays.copyOfRange(data, 10, 30), readAll(s));
            s.close();
            assertEquals(10, s.open(new DataSpec(uri, 90, C.LENGTH_UNSET)));
            assertArrayEquals(Arrays.copyOfRange(data, 90, 100), readAll(s));
            s.close();
            try {
                s.open(new DataSpec(uri, 150, C.LENGTH_UNSET));
                throw new AssertionError("opened past the end");
            } catch (IOException e) {
                assertEquals("position past end of file", e.getMessage());
            }
            // The local copy adds nothing to READS, and the SMB pass leaves it at 2.
            assertEquals(sid.equals("nas") ? 2 : 0, SmbDataSource.READS.get());
        }
    }

    /**
     * Asks for at most 7 bytes per call until END_OF_INPUT, so a 20-byte range arrives as 7, 7 and
     * 6. The 256-byte buffer holds the whole 100-byte file.
     */
    static byte[] readAll(SmbDataSource s) throws IOException {
        byte[] b = new byte[256];
        int got = 0;
        for (int n; (n = s.read(b, got, 7)) != C.RESULT_END_OF_INPUT; ) got += n;
        return Arrays.copyOf(b, got);
    }
}
