/*
 * Assembles byte arrays that imitate audio file heads and whole 16-bit PCM WAV files for the
 * tests. cat joins mixed parts, and le, be and syncsafe encode integers for it. id3, frame,
 * comments, oggPage and wav build on cat, and their outputs nest: frame results go into id3 and a
 * comments block into oggPage.
 */
package com.garmevan.musictune;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Builds the heads of audio files for the tests. */
final class Audio {
    private Audio() {}

    /** Strings as ISO-8859-1, byte arrays as they are, integers as one byte. */
    static byte[] cat(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            // ISO-8859-1 turns each char below 256 into one byte, so ids such as "ID3" or "fmt "
            // come out as their ASCII bytes. Any part that is neither a String nor a byte[] is
            // cast to Integer, and write(int) keeps only its low 8 bits, so 0xEF writes one byte.
            if (p instanceof String) out.writeBytes(((String) p).getBytes(StandardCharsets.ISO_8859_1));
            else if (p instanceof byte[]) out.writeBytes((byte[]) p);
            else out.write((Integer) p);
        }
        return out.toByteArray();
    }

    /**
     * Little-endian, lowest byte first: le(16, 4) gives 16, 0, 0, 0. Bits above 8*n are dropped.
     */
    static byte[] le(long v, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (v >> (8 * i));
        return b;
    }

    /**
     * Big-endian, highest byte first: be(300, 2) gives 1, 44.
     */
    static byte[] be(long v, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[n - 1 - i] = (byte) (v >> (8 * i));
        return b;
    }

    /**
     * Seven bits per byte with the top bit clear, so only 28 bits fit: 200 gives 0, 0, 1, 72
     * because 200 = 1*128 + 72.
     */
    static byte[] syncsafe(int n) { return cat(n >> 21 & 127, n >> 14 & 127, n >> 7 & 127, n & 127); }

    /**
     * The header is "ID3", the major version, a zero revision byte, zero flags, then the syncsafe
     * body size. The (Object[]) cast spreads the frames as separate parts instead of passing the
     * array as one part.
     */
    static byte[] id3(int major, byte[]... frames) {
        byte[] body = cat((Object[]) frames);
        return cat("ID3", major, 0, 0, syncsafe(body.length), body);
    }

    static byte[] frame(int major, String id, Object... data) {
        byte[] d = cat(data);
        // Frame sizes are syncsafe for major version 4 and up and plain 32-bit big-endian below
        // it. Two zero flag bytes follow.
        return cat(id, major >= 4 ? syncsafe(d.length) : be(d.length, 4), 0, 0, d);
    }

    /** A Vorbis comment block: vendor, count, then each KEY=value. */
    static byte[] comments(String... fields) {
        // Three leading parts (vendor length, vendor, count) plus a length and bytes pair for each
        // field.
        Object[] parts = new Object[3 + 2 * fields.length];
        // 6 is the length of "vendor".
        parts[0] = le(6, 4);
        parts[1] = "vendor";
        parts[2] = le(fields.length, 4);
        for (int i = 0; i < fields.length; i++) {
            // The length written is the UTF-8 byte count, not the char count.
            byte[] f = fields[i].getBytes(StandardCharsets.UTF_8);
            parts[3 + 2 * i] = le(f.length, 4);
            parts[4 + 2 * i] = f;
        }
        return cat(parts);
    }

    /** An Ogg page holding one packet. */
    static byte[] oggPage(byte[] packet) {
        // Version and header type are 0. The 20 zero bytes fill the granule position, serial,
        // sequence and checksum fields. Then come one segment and its lacing byte, the packet
        // length.
        return cat("OggS", 0, 0, new byte[20], 1, packet.length, packet);
    }

    /** A 16-bit PCM WAV of a sine at the given amplitude, with optional chunks before the data. */
    static byte[] wav(int rate, int channels, double seconds, int amplitude, byte[] chunks) {
        // Truncates to whole frames: 8000 Hz for 12 s gives 96000.
        int frames = (int) (rate * seconds);
        byte[] data = new byte[frames * channels * 2];
        for (int i = 0; i < frames; i++) {
            // A 440 Hz sine with the given peak, written the same to every channel.
            short s = (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / rate));
            for (int c = 0; c < channels; c++) {
                data[2 * (i * channels + c)] = (byte) s;
                data[2 * (i * channels + c) + 1] = (byte) (s >> 8);
            }
        }
        // PCM format 1 at 16 bits. Byte rate is rate*channels*2, computed in long, and block align
        // is channels*2: 8000 Hz stereo gives 32000 and 4. chunks must be a byte array, empty when
        // there are none.
        byte[] fmt = cat("fmt ", le(16, 4), le(1, 2), le(channels, 2), le(rate, 4), le(rate * channels * 2L, 4),
                le(channels * 2, 2), le(16, 2));
        byte[] body = cat("WAVE", fmt, chunks, "data", le(data.length, 4), data);
        // The RIFF size counts everything after the size field, starting at "WAVE".
        return cat("RIFF", le(body.length, 4), body);
    }
}
