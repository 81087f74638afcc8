package com.garmevan.musictune;

import android.content.Context;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.json.JSONObject;

/**
 * Reads metadata (title / artist / album / durationMs) and embedded lyrics straight
 * from audio-file bytes, using the first 256 KiB of each file (and an MPEG file's last
 * 128 bytes when its ID3v1 tag lies beyond them). FLAC also yields
 * bits-per-sample and sample rate from STREAMINFO; WAV yields duration from the fmt
 * and data chunks plus RIFF LIST/INFO tags. When no title tag is found the file
 * name (without extension) is used.
 *
 * Two-tier cache:
 *   • mem        — in-memory LruCache<String,JSONObject> (capacity 3000 entries)
 *   • Disk backing — filesDir/tagcache.json, written by flush() when dirty
 */
public class TagReader {

    // ── Singleton ────────────────────────────────────────────────────────────
    private static TagReader INSTANCE;

    /**
     * The single instance holds the application context, so no caller's Activity is retained.
     */
    public static synchronized TagReader get(Context ctx) {
        if (INSTANCE == null) INSTANCE = new TagReader(ctx);
        return INSTANCE;
    }

    // ── Fields ───────────────────────────────────────────────────────────────
    private final Context appCtx;
    private final File    cacheFile;
    /**
     * LruCache counts entries here, since sizeOf is not overridden.
     */
    private final LruCache<String, JSONObject> mem = new LruCache<>(3000);
    private boolean dirty = false;

    // Only the first 256 KiB of each file is read; tags and duration headers
    // are expected near the start of the file.
    private static final int HEAD = 256 * 1024;          // First n read bytes

    private TagReader(Context ctx) {
        appCtx    = ctx.getApplicationContext();
        cacheFile = new File(appCtx.getFilesDir(), "tagcache.json");
        loadDisk();
    }

    // ── Disk load (called once during construction) ───────────────────────────
    private void loadDisk() {
        try {
            if (!cacheFile.exists()) return;
            byte[] buf = new byte[(int) cacheFile.length()];
            try (FileInputStream fis = new FileInputStream(cacheFile)) {
                int off = 0;
                while (off < buf.length) {
                    int r = fis.read(buf, off, buf.length - off);
                    if (r <= 0) break;
                    off += r;
                }
            }
            JSONObject disk = new JSONObject(new String(buf, "UTF-8"));
            Iterator<String> it = disk.keys();
            while (it.hasNext()) {
                String k = it.next();
                // Beyond 3000 disk entries, later keys evict earlier ones. Loading leaves dirty
                // false.
                mem.put(k, disk.getJSONObject(k));
            }
        } catch (Exception ignored) { /* disk read is best-effort */ }
    }

    // ── Public cache lifecycle ────────────────────────────────────────────────

    /** Writes memory cache to disk ONLY when dirty. No-op if nothing changed. */
    public synchronized void flush() {
        if (!dirty) return;
        try {
            JSONObject root = new JSONObject();
            // snapshot() is a copy, so the put loop does not reorder the LRU. Only entries still
            // in memory are written, so an evicted entry also drops out of the disk file.
            for (Map.Entry<String, JSONObject> e : mem.snapshot().entrySet()) {
                root.put(e.getKey(), e.getValue());
            }
            try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                fos.write(root.toString().getBytes("UTF-8"));
            }
            // Cleared only after a full write; after a failure the cache stays dirty and the next
            // flush retries.
            dirty = false;
        } catch (Exception ignored) { /* flush is best-effort */ }
    }

    /** Clears both tiers: evicts everything from RAM AND deletes the disk file. */
    public synchronized void clear() {
        mem.evictAll();
        cacheFile.delete();
        dirty = false;
    }

    // ── Main entry point ──────────────────────────────────────────────────────

    /** Cached per (share|path). Returned object is shared + cached — do not mutate. */
    public JSONObject read(SmbRepo repo, String share, String path) {
        String key = share + "|" + path;
        // LruCache is thread-safe on its own, so the lookup needs no lock.
        JSONObject cached = mem.get(key);
        if (cached != null) return cached;

        JSONObject meta = new JSONObject();
        // A path without '/' gives lastIndexOf -1, so the whole path is the name.
        String name = path.substring(path.lastIndexOf('/') + 1);
        // The dot must be past index 0. "01 Song.mp3" gives "01 Song", but ".mp3" stays ".mp3".
        String fallback = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        try {
            meta.put("title", "");           // the file name stands in below when no tag gives one
            meta.put("artist", "");
            meta.put("album", "");
            meta.put("durationMs", 0);
            meta.put("lyrics", "");          // embedded lyrics (empty = none)
        } catch (Exception ignored) { /* JSONObject.put only throws on non-finite numbers */ }
        try {
            // Local shares are read through LocalRepo, everything else over SMB.
            // Both read the same head size; `length` is the file's total size.
            long length;
            byte[] head;
            if (LocalRepo.isLocal(share)) {
                LocalRepo lr = LocalRepo.get(appCtx);
                length = lr.file(share, path).length();
                head   = lr.head(share, path, HEAD);
            } else {
                SmbFile f = repo.file(share, path, false);
                length = f.length();
                head   = readHead(f, HEAD);
            }
            String ext = SmbRepo.ext(name);
            // mp3/mp2/aac also get a duration estimate from MPEG frames; any other
            // unlisted extension is read for ID3 tags only.
            if      ("flac".equals(ext))                           parseFlac(head, meta);
            else if ("ogg".equals(ext)
                  || "oga".equals(ext)
                  || "opus".equals(ext))                          parseOgg(head, meta);
            else if ("wav".equals(ext) || "wave".equals(ext))     parseWav(head, length, meta);
            else if ("mp3".equals(ext)
                  || "mp2".equals(ext)
                  || "aac".equals(ext))                            parseMp3(head, length, meta, true);
            else                                                   parseMp3(head, length, meta, false);
            // parseMp3 looks for ID3v1 in the head's last 128 bytes; in a file longer than the head
            // those are audio, so the tag is read from the file's own last 128 bytes.
            if (head.length < length && !ext.matches("flac|ogg|oga|opus|wav|wave")
                    && (isEmpty(meta.optString("title")) || isEmpty(meta.optString("artist"))))
                id3v1(readTail(LocalRepo.isLocal(share) ? new FileInputStream(LocalRepo.get(appCtx).file(share, path))
                        : new SmbFileInputStream(repo.file(share, path, false)), length), meta);
        } catch (Exception ignored) { /* tag read is best-effort; partial meta still cached */ }
        // Fall back to the file name when no title tag was found, also after a failed read.
        try { if (isEmpty(meta.optString("title"))) meta.put("title", fallback); } catch (Exception ignored) {}
        // Failed or partial reads are cached too and are not retried until clear(). The put and
        // the dirty flag change under the same lock that flush() holds.
        synchronized (this) {
            mem.put(key, meta);
            dirty = true;
        }
        return meta;
    }

    private static boolean isEmpty(String s) { return s == null || s.trim().isEmpty(); }

    private static byte[] readHead(SmbFile f, int n) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[32768];
        try (InputStream in = new SmbFileInputStream(f)) {
            // A read can overshoot, so the result may exceed n by up to one buffer less a byte. It
            // is shorter than n for small files.
            while (out.size() < n) {
                int r = in.read(buf);
                if (r <= 0) break;
                out.write(buf, 0, r);
            }
        }
        return out.toByteArray();
    }

    /** The last 128 bytes of a stream of the given length. */
    private static byte[] readTail(InputStream in, long length) throws Exception {
        byte[] b = new byte[128];
        try (DataInputStream d = new DataInputStream(in)) {
            d.skip(length - b.length);
            d.readFully(b);
        }
        return b;
    }

    // ── Primitive byte helpers ────────────────────────────────────────────────

    private static int u8(byte[] b, int i)  { return b[i] & 0xFF; }

    private static int be16(byte[] b, int i) {
        return (u8(b, i) << 8) | u8(b, i + 1);
    }

    private static int be24(byte[] b, int i) {
        return (u8(b, i) << 16) | (u8(b, i + 1) << 8) | u8(b, i + 2);
    }

    /**
     * Returned as long so that values of 2^31 and above stay positive.
     */
    private static long be32(byte[] b, int i) {
        return ((long)u8(b, i) << 24) | ((long)u8(b, i + 1) << 16)
             | ((long)u8(b, i + 2) << 8) | u8(b, i + 3);
    }

    private static long le32(byte[] b, int i) {
        return ((long)u8(b, i + 3) << 24) | ((long)u8(b, i + 2) << 16)
             | ((long)u8(b, i + 1) << 8)  | u8(b, i);
    }

    private static int le16(byte[] b, int i) { return (u8(b, i + 1) << 8) | u8(b, i); }
    private static String fourcc(byte[] b, int i) throws Exception {
        return new String(b, i, 4, "ISO-8859-1");
    }

    // ── WAV (RIFF/RF64/WAVE) parser ───────────────────────────────────────────
    //
    // Duration = data-chunk size ÷ byte rate from the fmt chunk (derived from
    // sample rate × channels × bits / 8 when the byte rate is zero). When the
    // data size is missing or runs past the end of the file, the rest of the
    // file after the data start is used.
    //
    // LIST/INFO sub-chunks may carry:
    //   IPRD — album
    //   INAM — track title
    //   IART — artist
    //   ICRD — creation year (4-char prefix)
    // Odd-sized chunks are padded with one byte — we must round up.
    private static void parseWav(byte[] b, long total, JSONObject meta) throws Exception {
        // Shorter than the canonical 44-byte header: nothing to read
        if (b.length < 44) return;
        String fourCC = fourcc(b, 0);
        if (!"RIFF".equals(fourCC) && !"RF64".equals(fourCC)) return;
        if (!"WAVE".equals(fourcc(b, 8))) return;

        int pos = 12;
        long sr = 0, byteRate = 0;
        int channels = 0, bits = 0;
        int dataOffset = -1;   // start of the data payload; -1 = not found
        long dataBytes = -1;

        while (pos + 8 <= b.length) {
            String ckId = fourcc(b, pos);
            long ckSize = le32(b, pos + 4);

            if ("fmt ".equals(ckId) && pos + 24 <= b.length) {
                channels  = le16(b, pos + 10);
                sr        = le32(b, pos + 12);
                byteRate  = le32(b, pos + 16);
                bits      = le16(b, pos + 22);
            } else if ("data".equals(ckId)) {
                dataOffset = pos + 8;
                dataBytes  = ckSize;
                // Chunks after the data chunk, such as a trailing LIST, are never visited.
                break;
            } else if ("LIST".equals(ckId)) {
                if (pos + 12 <= b.length
                        && "INFO".equals(fourcc(b, pos + 8))) {
                    // LIST payload starts at pos+8; the size includes the "INFO" form type.
                    riffInfo(b, pos + 12, (int) Math.min(ckSize - 4, b.length - pos - 8 - 4), meta);
                }
            }
            // A zero-size chunk ends the walk, and so does a size too large for an int cast.
            if (ckSize <= 0 || ckSize > Integer.MAX_VALUE) break;
            // Advance to the next chunk; RIFF requires 2-byte alignment.
            pos += 8 + (int) ckSize + (int) (ckSize & 1);
        }

        // Example: 44100 × 2 × 16 / 8 = 176400 bytes per second.
        if (byteRate <= 0 && sr > 0 && channels > 0 && bits > 0) byteRate = sr * channels * bits / 8;
        if (byteRate <= 0) return;

        // When the data chunk lies beyond the head buffer, the canonical 44-byte offset is
        // assumed.
        long start = dataOffset > 0 ? dataOffset : 44;
        // A data size past the file end, or one that is missing, becomes the rest of the file.
        // With total 0 this goes negative and no duration is set.
        if (dataBytes <= 0 || (total > 0 && start + dataBytes > total)) dataBytes = total - start;

        if (dataBytes > 0) {
            // Example: 1,764,000 bytes / 176400 = 10000 ms.
            long durMs = dataBytes * 1000L / byteRate;
            meta.put("durationMs", durMs);
        }

    }

    // ── RIFF LIST/INFO sub-chunk reader ──────────────────────────────────────

    private static void riffInfo(byte[] b, int start, int maxLen, JSONObject m) throws Exception {
        int end = Math.min(b.length, start + Math.max(0, maxLen));
        int pos = start;
        while (pos + 8 <= end) {
            String ik = fourcc(b, pos);
            long   sz = le32(b, pos + 4);
            if (sz < 0 || pos + 8 + sz > end) break;
            String v  = new String(b, pos + 8, (int) sz, "ISO-8859-1");
            // Trim at first NUL (length may include padding)
            int nul = v.indexOf('\0');
            if (nul >= 0) v = v.substring(0, nul);
            v = v.trim();
            if (!v.isEmpty()) {
                if      ("INAM".equals(ik)) m.put("title",  v);
                else if ("IART".equals(ik)) m.put("artist", v);
                else if ("IPRD".equals(ik)) m.put("album",  v);
                else if ("ICRD".equals(ik)) m.put("year",   v.length() >= 4 ? v.substring(0, 4) : v);
            }
            // Pad to 2-byte boundary
            pos += 8 + (int) sz + (int) (sz & 1);
        }
    }

    // ── MP3 parser ────────────────────────────────────────────────────────────

    private static int id3Size(byte[] b) {
        if (b.length < 10) return 0;
        if (b[0] != 'I' || b[1] != 'D' || b[2] != '3') return 0;
        // Example: size bytes 00 00 02 01 give (2 << 7) | 1 = 257; with the 10-byte header the
        // result is 267.
        int s = (u8(b, 6) & 0x7F) << 21;
        s |= (u8(b, 7) & 0x7F) << 14;
        s |= (u8(b, 8) & 0x7F) << 7;
        s |= (u8(b, 9) & 0x7F);
        return 10 + s;
    }

    // ── MP3/ID3 + Xing/Info parser ────────────────────────────────────────────
    //
    // parseMp3(head, total, meta)                       — tags + duration.
    // parseMp3(head, total, meta, durationScan)         — tags; the duration estimate
    //   (Xing/Info frame count or constant-bitrate size) only when durationScan is set.
    private static void parseMp3(byte[] b, long total, JSONObject meta) throws Exception {
        parseMp3(b, total, meta, true);
    }

    private static void parseMp3(byte[] b, long total, JSONObject meta, boolean durationScan) throws Exception {
        int dataOffset = 0;
        if (id3Size(b) > 0) {
            int s = id3Size(b);
            dataOffset = s;
            int off = 10;
            int major = u8(b, 3);
            boolean v22 = (major == 2);
            int fhLen = v22 ? 6 : 10;
            int idLen = v22 ? 3 : 4;
            boolean syncSafe = major >= 4;

            // Unsynchronisation flag (bit 7); undone per frame for ID3v2.4 only.
            boolean unsync = syncSafe && (u8(b, 5) & 0x80) != 0;

            // Extended header (ID3v2.3.0+ only)
            if ((u8(b, 5) & 0x40) != 0 && !v22 && b.length > 14) {
                // The v2.3 size leaves out its own 4 bytes; the v2.4 size counts them.
                long extSize = be32(b, 10);
                off = 10 + (int) extSize + (syncSafe ? 0 : 4);
            }
            int end = Math.min(s, b.length);
            while (off + fhLen <= end) {
                String id = new String(b, off, idLen, "ISO-8859-1");
                // A NUL or blank id marks the start of tag padding.
                if (id.charAt(0) == '\0' || id.trim().isEmpty()) break;
                long fs;
                if (v22) {
                    fs = be24(b, off + 3);
                } else if (syncSafe) {
                    fs = ((u8(b, off+4) & 0x7F) << 21) | ((u8(b, off+5) & 0x7F) << 14)
                       | ((u8(b, off+6) & 0x7F) << 7)  |  (u8(b, off+7) & 0x7F);
                    long plain = be32(b, off + 4);
                    // Fall back to the plain 32-bit size when the sync-safe reading is zero.
                    if (fs == 0 && plain > 0) fs = plain;
                } else {
                    fs = be32(b, off + 4);
                }
                int dataStart = off + fhLen;
                // A frame running past the buffer ends tag parsing, so frames after a large one
                // are lost.
                if (fs <= 0 || dataStart + fs > b.length) break;
                byte[] data = new byte[(int) fs];
                System.arraycopy(b, dataStart, data, 0, (int) fs);
                byte[] frame = unsync ? deUnsync(data) : data;
                applyId3(id, frame, meta);
                off = dataStart + (int) fs;
            }
        }

        // ID3v1 tail (last 128 bytes of the buffer) — fills only fields ID3v2
        // didn't supply.
        if (isEmpty(meta.optString("title")) || isEmpty(meta.optString("artist"))) id3v1(b, meta);

        // Duration via Xing/Info header or constant-bitrate estimate, only when asked for.
        if (durationScan && meta.optLong("durationMs") <= 0)
            meta.put("durationMs", mp3Duration(b, dataOffset, total));
    }

    /** Removes the 0x00 byte stuffed after each 0xFF by ID3 unsynchronisation. */
    private static byte[] deUnsync(byte[] src) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(src.length);
        for (int i = 0; i < src.length; i++) {
            out.write(src[i]);
            // Unsigned check: (src[i] & 0xFF) == 0xFF means byte is 0xFF.
            if ((src[i] & 0xFF) == 0xFF && (i + 1) < src.length && src[i + 1] == 0x00) {
                i++;   // skip the stuffed 0x00
            }
        }
        return out.toByteArray();
    }

    private static String decodeText(byte[] data, int off) throws UnsupportedEncodingException {
        if (data.length <= off) return "";
        int enc = u8(data, 0);
        String charset = enc == 1 ? "UTF-16"
                       : enc == 2 ? "UTF-16BE"
                       : enc == 3 ? "UTF-8"
                                  : "ISO-8859-1";
        // Java "UTF-16" auto-strips BOM. Cut at the first NUL terminator.
        String s = new String(data, off, data.length - off, charset);
        // Only the first of several NUL-separated values is kept.
        if (s.indexOf('\0') >= 0) s = s.substring(0, s.indexOf('\0'));
        return s.trim();
    }

    private static void applyId3(String id, byte[] d, JSONObject m) throws Exception {
        switch (id) {
            case "TIT2": case "TT2": m.put("title",  decodeText(d, 1)); break;
            case "TPE1": case "TP1": m.put("artist", decodeText(d, 1)); break;
            case "TALB": case "TAL": m.put("album",  decodeText(d, 1)); break;
            case "TRCK": case "TRK": m.put("track",  decodeText(d, 1)); break;
            // TDRC is stored as read, not cut to four chars like ICRD.
            case "TYER": case "TYE": case "TDRC":
                m.put("year", decodeText(d, 1)); break;
            // TLEN: length in milliseconds as text
            case "TLEN": case "TLE":
                // A non-numeric TLEN is ignored, keeping the earlier value.
                try { m.put("durationMs", Long.parseLong(decodeText(d, 1).trim())); } catch (Exception ignored) { /* ignore */ }
                break;
            // Unsynchronised lyrics frames.
            case "USLT": case "ULT":
                // byte  0: enc (00 ISO-8859-1, 01 UTF-16+BOM, 02 UTF-16BE, 03 UTF-8)
                // bytes 1-3: 3-char language (skipped)
                // bytes 4+:  null-terminated description; then actual lyrics payload
                if (d.length < 5) break;
                int enc = u8(d, 0);
                int off = 4;
                // Skip description (null-terminated) — 0 or 0x0000 depending on enc.
                if (enc == 1 || enc == 2) {
                    while (off + 1 < d.length && !(d[off] == 0 && d[off + 1] == 0)) off += 2;
                    off += 2;
                } else {
                    while (off < d.length && d[off] != 0) off += 1;
                    off += 1;
                }
                if (off >= d.length) break;
                String charset = enc == 1 ? "UTF-16"
                               : enc == 2 ? "UTF-16BE"
                               : enc == 3 ? "UTF-8"
                                          : "ISO-8859-1";
                // Lyrics are trimmed but not cut at NUL.
                String ly = new String(d, off, d.length - off, charset).trim();
                if (!ly.isEmpty()) m.put("lyrics", ly);
                break;
            case "TXXX": case "TXX":
                // byte  0: enc  (same table as USLT)
                // bytes 1+: null-terminated description, then value (NUL-padded).
                // Lyrics may be stored in a frame described as LYRICS /
                // UnsyncedLyrics / USLT; used only when no lyrics were set yet.
                if (d.length < 3) break;
                int txxxEnc = u8(d, 0);
                String txxxCharset = txxxEnc == 1 ? "UTF-16"
                                   : txxxEnc == 2 ? "UTF-16BE"
                                   : txxxEnc == 3 ? "UTF-8"
                                                  : "ISO-8859-1";
                String payload = new String(d, 1, d.length - 1, txxxCharset);
                int nul = payload.indexOf('\0');
                // Frames with an empty description (NUL at 0) or with no NUL at all are skipped.
                if (nul <= 0) break;
                // Spaces are removed, so "Unsynced Lyrics" matches UNSYNCEDLYRICS.
                String desc = payload.substring(0, nul).trim().toUpperCase(Locale.US).replace(" ", "");
                String val  = payload.substring(nul + 1).replace("\0", "").trim();
                if (!val.isEmpty()
                    && (desc.equals("LYRICS") || desc.equals("UNSYNCEDLYRICS") || desc.equals("USLT"))
                    && isEmpty(m.optString("lyrics")))
                    m.put("lyrics", val);
                break;
        }
    }

    private static void id3v1(byte[] b, JSONObject m) throws Exception {
        int p = b.length - 128;
        if (p < 0 || b[p] != 'T' || b[p+1] != 'A' || b[p+2] != 'G') return;
        // The fields are fixed 30-byte slots; trim() also strips the NUL padding, since NUL is
        // below U+0020.
        String t = new String(b, p+3, 30, "ISO-8859-1").trim();
        String a = new String(b, p+33, 30, "ISO-8859-1").trim();
        String al = new String(b, p+63, 30, "ISO-8859-1").trim();
        // Only fill what ID3v2 didn't supply, so v1 values never overwrite v2 data.
        if (isEmpty(m.optString("title")) && !t.isEmpty()) m.put("title", t);
        if (isEmpty(m.optString("artist")) && !a.isEmpty()) m.put("artist", a);
        if (isEmpty(m.optString("album")) && !al.isEmpty()) m.put("album",  al);
    }

    // MPEG1 / MPEG2 LSF Layer III bitrate tables (kbps) and MPEG1 sample rates
    private static final int[] BR_V1L3 = {0,32,40,48,56,64,80,96,112,128,160,192,224,256,320,0};
    private static final int[] BR_V2L3 = {0,8,16,24,32,40,48,56,64,80,96,112,128,144,160,0};
    private static final int[] SR_V1   = {44100,48000,32000,0};

    private static long mp3Duration(byte[] b, int dataOffset, long total) {
        int i = Math.max(0, dataOffset);
        // Look for the first valid MPEG audio frame sync pattern (FF Ex).
        for (; i < b.length - 4; i++) {
            if ((b[i] & 0xFF) != 0xFF || (b[i+1] & 0xE0) != 0xE0) continue;
            // ver 0 is MPEG2.5, 2 is MPEG2 and 3 is MPEG1; a layer value of 1 means Layer III.
            int ver = (b[i+1] >> 3) & 3;
            int lay = (b[i+1] >> 1) & 3;
            if (ver == 1 || lay != 1) continue;   // reserved ver / not Layer III
            int bri = (b[i+2] >> 4) & 0xF;
            int sri = (b[i+2] >> 2) & 3;
            if (bri == 0 || bri == 15 || sri == 3) continue; // free-fmt / bad / reserved SR
            boolean mpeg1 = (ver == 3);
            int kbps  = mpeg1 ? BR_V1L3[bri] : BR_V2L3[bri];
            // Example: index 0 gives 44100 for MPEG1, 22050 for MPEG2 and 11025 for MPEG2.5.
            int freq  = SR_V1[sri] / (mpeg1 ? 1 : (ver == 2 ? 2 : 4));
            if (kbps == 0 || freq == 0) continue;
            int spf   = mpeg1 ? 1152 : 576;
            boolean mono = ((b[i+3] >> 6) & 3) == 3;
            // Channel mode 3 is single channel, which has the shorter side info: the Xing/Info tag
            // sits 4 + 17 bytes after the sync for MPEG1 mono and 4 + 32 otherwise, or 4 + 9 and 4
            // + 17 for MPEG2/2.5.
            int xoff  = i + 4 + (mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17));
            // ── Xing/Info VBR header ──
            if (xoff + 12 < b.length) {
                String tag = new String(b, xoff, 4, Charset.forName("ISO-8859-1"));
                if ("Xing".equals(tag) || "Info".equals(tag)) {
                    long flags = be32(b, xoff + 4);
                    if ((flags & 1) != 0) {            // frames field present
                        long frames = be32(b, xoff + 8);
                        // Example: 10000 frames × 1152 × 1000 / 44100 Hz = 261224 ms.
                        if (frames > 0) return frames * spf * 1000L / freq;
                    }
                }
            }
            // ── Constant-bitrate estimate from the bytes after the tag ──
            long audioBytes = total - dataOffset;
            // Example: 4,800,000 bytes at 128 kbps = 4,800,000 × 8000 / 128000 = 300000 ms. kbps ×
            // 1000 is at most 320000, so the int product cannot overflow.
            if (audioBytes > 0) return audioBytes * 8000L / (kbps * 1000);
            break;
        }
        return 0;
    }

    // ── FLAC parser ────────────────────────────────────────────────────────────
    private static void parseFlac(byte[] b, JSONObject m) throws Exception {
        int off = id3Size(b);                     // skip ID3 tag if present
        if (off + 4 > b.length) return;
        if (b[off] != 'f' || b[off+1] != 'L' || b[off+2] != 'a' || b[off+3] != 'C') {
            // No fLaC after the tag: accept a stream that starts with fLaC itself
            if (off != 0 && b.length > 4 && b[0] == 'f' && b[1] == 'L' && b[2] == 'a' && b[3] == 'C') off = 0;
            else return;
        }
        int pos = off + 4;
        while (pos + 4 <= b.length) {
            int type = u8(b, pos) & 0x7F;
            boolean last = (u8(b, pos) & 0x80) != 0;
            int len = be24(b, pos + 1);
            // A block running past the buffer, such as a large PICTURE, stops the scan, so later
            // VORBIS_COMMENT blocks are not read.
            if (len < 0 || pos + 4 + len > b.length) break;
            if (type == 0 && len >= 18) {
                // STREAMINFO from byte 10 of the block: 20-bit sample rate,
                // 3-bit channels - 1, 5-bit bits-per-sample - 1, 36-bit total samples.
                long sr        = ((long)u8(b, pos+14) << 12) | ((long)u8(b, pos+15) << 4) | u8(b, pos+16) >>> 4;
                long total     = ((long)(u8(b, pos+17) & 0xF) << 32) | ((long)u8(b, pos+18) << 24)
                               | ((long)u8(b, pos+19) << 16) | ((long)u8(b, pos+20) << 8) | u8(b, pos+21);
                // Example: 16 bits is stored as 15 (0b01111): the low bit of pos+16 is 0 and the
                // high nibble of pos+17 is 1111.
                int  bits      = ((u8(b, pos+16) & 0x01) << 4) | (u8(b, pos+17) >>> 4);
                bits++;
                // A total sample count of 0 means unknown, so no duration is set.
                if (sr > 0 && total > 0) m.put("durationMs", total * 1000L / sr);
                if (sr > 0)              m.put("sampleRate", sr);
                m.put("bits", bits);
            } else if (type == 4) {
                vorbis(b, pos + 4, len, m);
            }
            pos += 4 + len;
            if (last) break;
        }
    }

    // ── Vorbis comment parser (shared by FLAC + OGG) ──────────────────────────
    // Data at [start, start+maxLen) is: vendor_length(le32) + vendor(UTF-8) +
    // user_comment_count(le32) + [ length(le32) + "KEY=value"(UTF-8) ]*count.
    private static void vorbis(byte[] buf, int start, int maxLen, JSONObject m) throws Exception {
        int off = start, end = start + maxLen;
        if (off + 4 > end) return;
        long vLen = le32(buf, off); off += 4 + (int) vLen;
        if (off + 4 > end) return;
        long cCount = le32(buf, off); off += 4;
        for (long ci = 0; ci < cCount; ci++) {
            if (off + 4 > end) break;
            long cLen = le32(buf, off); off += 4;
            if (cLen < 0 || off + cLen > end) break;
            String line = new String(buf, off, (int) cLen, "UTF-8");
            off += (int) cLen;
            int eq = line.indexOf('=');
            if (eq <= 0) continue;
            // Keys are matched case-insensitively, but values are stored untrimmed.
            String k = line.substring(0, eq).toUpperCase(Locale.US), v = line.substring(eq + 1);
            switch (k) {
                case "TITLE":  m.put("title",  v); break;
                case "ARTIST": if (isEmpty(m.optString("artist"))) m.put("artist", v); break;
                // Whichever of ARTIST and ALBUMARTIST appears first wins. TITLE, ALBUM and lyrics
                // keys take the last value seen instead.
                case "ALBUMARTIST": if (isEmpty(m.optString("artist"))) m.put("artist", v); break;
                case "ALBUM":  m.put("album",  v); break;
                case "TRACKNUMBER": m.put("track", v); break;
                case "DATE": case "YEAR": m.put("year", v); break;
                case "LYRICS": case "UNSYNCED LYRICS":
                case "UNSYNCEDLYRICS": case "LYRICS:ENG":
                    if (!v.trim().isEmpty()) m.put("lyrics", v); break;
            }
        }
    }

    // ── OGG/OPUS parser (tags only — no duration from a header) ────────────────
    // Scans for OggS pages until one whose first packet is a comment header
    // (type 3 + "vor" for Vorbis, "OpusT" for Opus).
    private static void parseOgg(byte[] b, JSONObject m) throws Exception {
        for (int pos = 0; pos < b.length - 16; pos++) {
            if (b[pos] == 'O' && b[pos+1] == 'g' && b[pos+2] == 'g' && b[pos+3] == 'S') {
                int nseg = u8(b, pos + 26);
                // Assumes the comment header starts the page's first packet. The identification
                // page fails both checks below, so scanning goes on.
                int hdrOff = pos + 27 + nseg;   // first packet follows the segment table
                if (hdrOff + 8 > b.length) return;
                byte pktType = b[hdrOff];
                if (pktType == 3 && b[hdrOff+1]=='v' && b[hdrOff+2]=='o'
                        && b[hdrOff+3]=='r') {
                    // Skips the 7-byte 0x03 "vorbis" signature; tag data is capped at 200000
                    // bytes.
                    vorbis(b, hdrOff + 6 + 1, Math.min(b.length - hdrOff - 6 - 1, 200000), m);
                    return;
                }
                if (pktType == 'O' && b[hdrOff+1]=='p' && b[hdrOff+2]=='u'
                        && b[hdrOff+3]=='s' && b[hdrOff+4]=='T') {
                    // Skips the 8-byte "OpusTags" signature.
                    vorbis(b, hdrOff + 8, Math.min(b.length - hdrOff - 8, 200000), m);
                    return;
                }
            }
        }
    }
}
