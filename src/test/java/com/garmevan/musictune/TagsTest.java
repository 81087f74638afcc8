/*
 * Checks that the MusicTune plugin reads tags and durations from MP3 (ID3v2.3, v2.4, v1), FLAC,
 * Ogg Vorbis, Opus and WAV files built byte by byte here. Each FILES row holds a name, its bytes
 * and a JSON object of the fields its metadata must carry. The first test writes every row to the
 * guest SMB share and to local storage, then reads the share in one metaBatch call and each local
 * copy with meta. The second test checks that flush keeps tags across a restart and that
 * clearCache drops them.
 */
package com.garmevan.musictune;

import static com.garmevan.musictune.Audio.be;
import static com.garmevan.musictune.Audio.cat;
import static com.garmevan.musictune.Audio.comments;
import static com.garmevan.musictune.Audio.frame;
import static com.garmevan.musictune.Audio.id3;
import static com.garmevan.musictune.Audio.le;
import static com.garmevan.musictune.Audio.oggPage;
import static com.garmevan.musictune.LibraryTest.localId;
import static com.garmevan.musictune.LibraryTest.put;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagsTest {
    /**
     * At 128 kbps a second of audio is 16000 bytes, so v24.mp3's 4 + 15996 bytes give 1000 ms;
     * v23.mp3 instead has a Xing count of 100 frames, and 100 × 1152 samples at 44100 Hz give 2612
     * ms.
     */
    static final byte[] MPEG = cat(0xFF, 0xFB, 0x90, 0x00);   // MPEG1 layer III, 128 kbps, 44100 Hz, stereo

    /**
     * The size counts the value's characters plus a closing zero, and n % 2 adds a pad byte when
     * that count is odd. For "Wav Song" n is 9, so the subchunk takes 8 + 9 + 1 = 18 bytes, the 18
     * in w.wav's LIST size.
     */
    static byte[] info(String id, String value) {
        int n = value.length() + 1;
        return cat(id, le(n, 4), value, 0, new byte[n % 2]);
    }

    /**
     * "TAG", three 30-byte fields, a 4-byte year and 31 zero bytes for comment and genre make the
     * fixed 128-byte ID3v1 tag.
     */
    static byte[] v1(String title, String artist, String album) {
        return cat("TAG", pad(title), pad(artist), pad(album), "1990", new byte[31]);
    }

    /**
     * A type byte (0x84 sets the last-block bit on type 4, the comments) then a 3-byte length. In
     * a.flac's stream info, 44100 << 44 is the rate, 1 << 41 two channels, 15 << 36 sixteen bits,
     * and 441000 samples give 10000 ms.
     */
    static byte[] block(int head, byte[] data) { return cat(head, be(data.length, 3), data); }

    /**
     * A value over 30 characters makes the array size negative and throws.
     */
    static byte[] pad(String s) { return cat(s, new byte[30 - s.length()]); }

    /** Each file, with the fields its tags must give. */
    static final Object[][] FILES = {
        { "v23.mp3", cat(id3(3, frame(3, "TIT2", 0, "Title 23"),
                frame(3, "TPE1", 1, "Art\u00edst".getBytes(StandardCharsets.UTF_16)), frame(3, "TALB", 0, "Album"),
                frame(3, "TRCK", 0, "3/12"), frame(3, "TYER", 0, "1999"), frame(3, "USLT", 0, "eng", 0, "la la")),
                MPEG, new byte[32], "Xing", be(1, 4), be(100, 4), new byte[400]),
          "{title:'Title 23',artist:'Art\u00edst',album:'Album',track:'3/12',year:'1999',lyrics:'la la',durationMs:2612}" },
        { "v24.mp3", cat(id3(4, frame(4, "TIT2", 3, "T\u00eftle 24".getBytes(StandardCharsets.UTF_8)),
                frame(4, "TDRC", 0, "2021-04-05")), MPEG, new byte[15996]),
          "{title:'T\u00eftle 24',year:'2021-04-05',durationMs:1000}" },
        { "v1.mp3", cat(id3(3, frame(3, "TIT2", 0, "V2 Title")), MPEG, new byte[400], v1("V1 Title", "V1 Band", "V1 LP")),
          "{title:'V2 Title',artist:'V1 Band',album:'V1 LP'}" },
        { "long.mp3", cat(MPEG, new byte[300 * 1024], v1("V1 Only", "Band", "LP")),
          "{title:'V1 Only',artist:'Band',album:'LP'}" },
        { "a.flac", cat("fLaC", block(0, cat(be(4096, 2), be(4096, 2), new byte[6],
                be((44100L << 44) | (1L << 41) | (15L << 36) | 441000, 8), new byte[16])), block(0x84, comments(
                "TITLE=Flac Song", "ARTIST=FA", "ALBUMARTIST=AA", "ALBUM=FAl", "TRACKNUMBER=7", "DATE=2005",
                "lyrics=words"))),
          "{title:'Flac Song',artist:'FA',album:'FAl',track:'7',year:'2005',lyrics:'words',durationMs:10000,"
                + "sampleRate:44100,bits:16}" },
        { "v.ogg", cat(oggPage(cat(1, "vorbis", new byte[23])),
                oggPage(cat(3, "vorbis", comments("TITLE=Ogg Song", "ARTIST=OA"), 1))),
          "{title:'Ogg Song',artist:'OA'}" },
        { "o.opus", cat(oggPage(cat("OpusHead", new byte[11])), oggPage(cat("OpusTags", comments("TITLE=Opus Song")))),
          "{title:'Opus Song'}" },
        { "w.wav", Audio.wav(8000, 1, 1.0, 1000, cat("LIST", le(4 + 18 + 12 + 20, 4), "INFO",
                info("INAM", "Wav Song"), info("IART", "WA"), info("ICRD", "2019-05-01"))),
          "{title:'Wav Song',artist:'WA',year:'2019',durationMs:1000}" },
        { "01 Untitled.mp3", new byte[64], "{title:'01 Untitled',artist:'',durationMs:0}" },
    };

    /**
     * Only keys listed in expected are compared, as strings, so 2612 matches an int or a long; a
     * listed key absent from meta throws rather than failing the assertion.
     */
    static void check(String where, JSONObject expected, JSONObject meta) throws Exception {
        for (java.util.Iterator<String> k = expected.keys(); k.hasNext(); ) {
            String key = k.next();
            assertEquals(where + " " + key, expected.get(key).toString(), meta.get(key).toString());
        }
    }

    @Test public void metaReadsEachFormatOverSmbAndLocally() throws Exception {
        File local = new File(Environment.getExternalStorageDirectory(), "tags");
        // The list opens with an empty path, so item 0 must be an empty object and file i sits at
        // item i + 1.
        StringBuilder paths = new StringBuilder("''");
        for (Object[] f : FILES) {
            put(Smb.share("music"), "tags/" + f[0], (byte[]) f[1]);
            put(local, (String) f[0], (byte[]) f[1]);
            paths.append(",'tags/").append(f[0]).append('\'');
        }
        WebApp app = new WebApp();
        app.call("saveServer", LibraryTest.GUEST);
        String vol = localId(app);

        JSONArray items = app.call("metaBatch", "{serverId:'nas',paths:[" + paths + "]}").getJSONArray("items");
        assertEquals(0, items.getJSONObject(0).length());
        for (int i = 0; i < FILES.length; i++) {
            JSONObject expected = new JSONObject((String) FILES[i][2]);
            check("smb " + FILES[i][0], expected, items.getJSONObject(i + 1));
            check("local " + FILES[i][0], expected,
                    app.call("meta", "{serverId:'" + vol + "',path:'tags/" + FILES[i][0] + "'}"));
        }
    }

    static String title(WebApp app, String path) throws Exception {
        return app.call("meta", "{serverId:'" + localId(app) + "',path:'" + path + "'}").getString("title");
    }

    @Test public void flushKeepsTagsOnDiskAndClearCacheEmptiesBothTiers() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        put(root, "c/x.wav", Audio.wav(8000, 1, 0.1, 100, cat("LIST", le(4 + 14, 4), "INFO", info("INAM", "First"))));
        WebApp app = new WebApp();
        assertEquals("First", title(app, "c/x.wav"));
        app.call("flush", "{}");
        put(root, "c/x.wav", Audio.wav(8000, 1, 0.1, 100, cat("LIST", le(4 + 16, 4), "INFO", info("INAM", "Second"))));

        app = new WebApp();   // a new start reads the flushed cache
        // The rewrite grew the LIST from 18 to 20 bytes, yet First is still expected, so the
        // flushed entry answers without the file being reread.
        assertEquals("First", title(app, "c/x.wav"));
        app.call("clearCache", "{}");
        assertEquals("Second", title(app, "c/x.wav"));
        // A fresh start also gets Second, so clearCache emptied the on-disk copy, not just memory.
        assertEquals("Second", title(new WebApp(), "c/x.wav"));
    }
}
