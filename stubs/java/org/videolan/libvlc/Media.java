package org.videolan.libvlc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A plain stand-in for LibVLC's media (org.videolan.libvlc), not the real library: nothing is
 * decoded. The length in ms is read from the file's own header: an MP4 (a top-level "ftyp" box)
 * gives moov/mvhd duration / timescale, anything else is read as MPEG audio, the sum of its frame
 * durations. A file that cannot be read has length 0.
 */
public class Media {
    private static final int[][] BITRATES = {
            // MPEG-1 Layer I, II, III
            {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            // MPEG-2 / 2.5 Layer I, Layer II and III
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    private final long length;

    public Media(LibVLC libVLC, String path) {
        long ms = 0;
        try {
            byte[] data = read(new File(path));
            ms = isMp4(data) ? mp4Length(data) : mp3Length(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.length = ms;
    }

    /** Holds nothing native, so there is nothing to free. */
    public void release() {
    }

    long getLength() {
        return length;
    }

    private static byte[] read(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int off = 0, n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) off += n;
        } finally {
            in.close();
        }
        return data;
    }

    private static boolean isMp4(byte[] d) {
        return d.length >= 8 && d[4] == 'f' && d[5] == 't' && d[6] == 'y' && d[7] == 'p';
    }

    /** Walks the top-level boxes to moov, then moov's children to mvhd. */
    private static long mp4Length(byte[] d) {
        int moov = findBox(d, 0, d.length, "moov");
        if (moov < 0) return 0;
        int mvhd = findBox(d, moov + 8, moov + (int) u32(d, moov), "mvhd");
        if (mvhd < 0) return 0;
        int p = mvhd + 8;
        long timescale, duration;
        if (d[p] == 1) { // version 1: 64-bit times
            timescale = u32(d, p + 20);
            duration = (u32(d, p + 24) << 32) | u32(d, p + 28);
        } else {
            timescale = u32(d, p + 12);
            duration = u32(d, p + 16);
        }
        return timescale == 0 ? 0 : duration * 1000 / timescale;
    }

    private static int findBox(byte[] d, int from, int to, String type) {
        int p = from;
        while (p + 8 <= to && p + 8 <= d.length) {
            long size = u32(d, p);
            if (size == 1) size = (u32(d, p + 8) << 32) | u32(d, p + 12);
            else if (size == 0) size = to - p;
            if (d[p + 4] == type.charAt(0) && d[p + 5] == type.charAt(1)
                    && d[p + 6] == type.charAt(2) && d[p + 7] == type.charAt(3)) return p;
            if (size < 8) return -1;
            p += size;
        }
        return -1;
    }

    private static long u32(byte[] d, int p) {
        return ((d[p] & 0xffL) << 24) | ((d[p + 1] & 0xffL) << 16) | ((d[p + 2] & 0xffL) << 8) | (d[p + 3] & 0xffL);
    }

    /** Skips an ID3v2 tag, then adds up the frames; bytes that start no valid frame are skipped. */
    private static long mp3Length(byte[] d) {
        int p = 0;
        if (d.length >= 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3') {
            p = 10 + ((d[6] & 0x7f) << 21 | (d[7] & 0x7f) << 14 | (d[8] & 0x7f) << 7 | (d[9] & 0x7f));
        }
        double seconds = 0;
        while (p + 4 <= d.length) {
            int h = (int) u32(d, p);
            int version = (h >> 19) & 3;      // 3 = MPEG-1, 2 = MPEG-2, 0 = MPEG-2.5
            int layer = 4 - ((h >> 17) & 3);  // 1, 2 or 3
            int bitrateIndex = (h >> 12) & 15;
            int rateIndex = (h >> 10) & 3;
            if ((h >>> 21) != 0x7ff || version == 1 || layer == 4 || bitrateIndex == 0 || bitrateIndex == 15
                    || rateIndex == 3) {
                p++;
                continue;
            }
            int padding = (h >> 9) & 1;
            int rate = SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            int bitrate = 1000 * (version == 3 ? BITRATES[layer - 1][bitrateIndex]
                    : BITRATES[layer == 1 ? 3 : 4][bitrateIndex]);
            int samples, size;
            if (layer == 1) {
                samples = 384;
                size = (12 * bitrate / rate + padding) * 4;
            } else if (layer == 3 && version != 3) {
                samples = 576;
                size = 72 * bitrate / rate + padding;
            } else {
                samples = 1152;
                size = 144 * bitrate / rate + padding;
            }
            seconds += (double) samples / rate;
            p += size;
        }
        return Math.round(seconds * 1000);
    }
}
