/*
 * Serves player reads for URIs of the mtsmb scheme whose host names a connection. open resolves
 * the host through LocalRepo or SmbRepo, opens a random-access file at the requested offset, and
 * records how many bytes are owed. read hands out bytes from a block buffer that fill refills with
 * one underlying read at a time, and close releases the file and ends the transfer. Static
 * counters add up SMB bytes, read time and read count across all instances until resetCounters.
 */
package com.garmevan.musictune;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicLong;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

/**
 * Streams bytes from an SMB share, or a local file, to ExoPlayer through a
 * read-ahead buffer. The URI host carries the connection id, which is resolved
 * through LocalRepo or SmbRepo.
 */
public class SmbDataSource extends BaseDataSource {

    public static final String SCHEME = "mtsmb";

    // SMB transfer counters, reported in the player state.
    public static final AtomicLong BYTES = new AtomicLong();
    /**
     * Milliseconds spent inside SMB read calls, added up by fill().
     */
    public static final AtomicLong MILLIS = new AtomicLong();
    public static final AtomicLong READS = new AtomicLong();

    /**
     * Sets all three counters back to 0, so later throughput figures cover only the reads that
     * follow.
     */
    public static void resetCounters() {
        BYTES.set(0); MILLIS.set(0); READS.set(0);
    }

    /** URI for a file on a connection; the path is encoded, slashes kept. */
    public static Uri uriFor(String sid, String path) {
        String p = SmbRepo.clean(path);
        // Slashes stay literal while other characters are percent-encoded, so open() gets the
        // original path back from getPath() after stripping the leading slash.
        return Uri.parse(SCHEME + "://" + sid + "/" + Uri.encode(p, "/"));
    }

    private final Context ctx;
    private Uri uri;
    private SmbRandomAccessFile raf;
    private RandomAccessFile local;
    private boolean opened;
    /**
     * Bytes still owed for the open DataSpec; at 0, read() reports end of input.
     */
    private long remaining;

    // Large read-ahead buffer (256KB) so SMB reads come in big blocks.
    private static final int BUF_SMB = 256 * 1024;
    private static final int BUF_LOCAL = 64 * 1024;
    /**
     * Kept across open() calls and only reallocated when switching between local and SMB sizes.
     */
    private byte[] buf;
    private int bufPos = 0;     // next byte to serve to the player
    private int bufLen = 0;     // valid bytes currently in buf

    public SmbDataSource(Context ctx) {
        // Passing true marks this source as a network source for transfer listeners.
        super(true);
        this.ctx = ctx;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        // Buffer offsets are cleared so that bytes left from an earlier open are never served.
        bufPos = 0;
        bufLen = 0;
        transferInitializing(dataSpec);
        try {
            String host = uri.getHost();
            String path = uri.getPath();
            if (path == null) path = "";
            // Example: "/Music/a.mp3" becomes "Music/a.mp3" before lookup.
            if (path.startsWith("/")) path = path.substring(1);

            long fileSize;
            if (LocalRepo.isLocal(host)) {
                File f = LocalRepo.get(ctx).file(host, path);
                fileSize = f.length();
                // A zero length, which File.length() also returns for a missing file, fails the
                // open.
                if (fileSize <= 0) throw new IOException("empty or unreadable: " + path);
                local = new RandomAccessFile(f, "r");
                if (dataSpec.position > 0) local.seek(dataSpec.position);
                if (buf == null || buf.length != BUF_LOCAL) buf = new byte[BUF_LOCAL];
            } else {
                SmbFile f = SmbRepo.get(ctx).file(host, path, false);
                fileSize = f.length();
                if (fileSize <= 0) throw new IOException("empty or unreadable: " + path);
                raf = new SmbRandomAccessFile(f, "r");
                if (dataSpec.position > 0) raf.seek(dataSpec.position);
                if (buf == null || buf.length != BUF_SMB) buf = new byte[BUF_SMB];
            }

            // Example: a 10,000,000-byte file opened at position 4,000,000 has 6,000,000 bytes
            // left; a requested length of 1,000,000 caps remaining at 1,000,000.
            long length = fileSize - dataSpec.position;
            if (length < 0) throw new IOException("position past end of file");
            if (dataSpec.length != C.LENGTH_UNSET) {
                remaining = Math.min(dataSpec.length, length);
            } else {
                remaining = length;
            }
        } catch (IOException e) {
            // IOExceptions pass through unchanged, and any other failure is wrapped with the path
            // and SmbRepo's description.
            throw e;
        } catch (Exception e) {
            throw new IOException("Open failed for /" + uri.getPath() + " : " + SmbRepo.describe(e), e);
        }
        // Set only after success, so close() calls transferEnded only for a transfer that was
        // started.
        opened = true;
        transferStarted(dataSpec);
        return remaining;
    }

    private boolean fill() throws IOException {
        // The read size is capped at remaining so the file is never read past the requested range:
        // with 100,000 bytes owed, a 256 KB buffer asks for 100,000.
        int want = (int) Math.min(buf.length, remaining);
        if (want <= 0) return false;
        int n;
        long t0 = SystemClock.elapsedRealtime();
        try {
            n = (local != null) ? local.read(buf, 0, want) : raf.read(buf, 0, want);
        } catch (Exception e) {
            throw new IOException("read failed: " + e.getMessage(), e);
        }
        if (n <= 0) return false;
        if (local == null) {   // only SMB reads count toward network throughput
            BYTES.addAndGet(n);
            // Only the duration of the read call itself is timed.
            MILLIS.addAndGet(Math.max(0, SystemClock.elapsedRealtime() - t0));
            READS.incrementAndGet();
        }
        bufPos = 0;
        bufLen = n;
        return true;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) return 0;
        if (remaining == 0) return C.RESULT_END_OF_INPUT;

        // The underlying file is only read once every buffered byte has been handed out.
        if (bufPos >= bufLen) {
            if (!fill()) return C.RESULT_END_OF_INPUT;
        }
        // Takes the smallest of the request, the unread buffered bytes and the bytes owed.
        // Example: 8192 asked with 200 buffered returns 200, and the next call refills the buffer.
        int n = (int) Math.min(Math.min(readLength, bufLen - bufPos), remaining);
        System.arraycopy(buf, bufPos, buffer, offset, n);
        bufPos += n;
        remaining -= n;
        bytesTransferred(n);
        return n;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() {
        uri = null;
        try { if (raf != null) raf.close(); } catch (Exception ignored) {}
        try { if (local != null) local.close(); } catch (Exception ignored) {}
        raf = null;
        local = null;
        bufLen = 0;
        bufPos = 0;
        if (opened) {
            opened = false;
            transferEnded();
        }
    }

    public static class Factory implements DataSource.Factory {
        private final Context ctx;
        /**
         * Stores the application context, so each source it creates holds that context rather than
         * the caller's.
         */
        public Factory(Context ctx) { this.ctx = ctx.getApplicationContext(); }
        @Override
        public DataSource createDataSource() {
            return new SmbDataSource(ctx);
        }
    }
}
