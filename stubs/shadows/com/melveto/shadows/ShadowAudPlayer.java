/*
 * Stand-in for the native libraries behind com.melveto.audio.AudPlayer (libAudPlayer with its
 * FFmpeg-based codec wrapper libffmpeg_wrap, the container parser and the DRM library libDrm2; no
 * registry serves them): a Robolectric shadow of AudPlayer's native methods, a plain codec that
 * reads a plain audio book for real.
 *
 * The plain audio book (format 11 ".paud", and format 13 ".aud", the two that AudPlayer opens
 * without a certificate) is, for this stand-in, a zip file with these entries:
 *   audio.wav        the sound: RIFF/WAVE, PCM 16-bit, 1 or 2 channels, any sample rate
 *   cover.jpg or cover.png          (optional) the cover image (getCoverImage)
 *   subtitle.txt     (optional) one subtitle a line:      start TAB end TAB text
 *   image.txt        (optional) one timed image a line:   start TAB href
 *   vibration.txt    (optional) one vibration a line:     start TAB end TAB level
 *   any other entry  an image that image.txt names by its entry name (getImage(href))
 * Times are written as the Java side parses them ("[[h:]m:]s[.cc]"); the stand-in hands the text
 * to the setters of SubtitleItem / Image / Vibration and fills Subtitle / Img / Vib with them. A
 * timeline that the file lacks is answered with null.
 *
 * decodeAudio reads the next 1024 output frames of audio.wav from the file, converts them to the
 * handle's output (16-bit PCM at the handle's sample rate and channel count: mono is doubled,
 * other rates are resampled to the nearest input sample), hands them to FramePlayer.insertFrame
 * with the time of their first sample in ms, and returns the end code AudPlayer checks
 * (-541478725) together with the last frame. seek and rewind move the read position in the file.
 *
 * The DRM path (format 10 ".baud" with its certificate and device key) always refuses: openFile
 * with a certificate returns false and getErrorCode answers ERROR_DRM_REFUSED.
 */
package com.melveto.shadows;

import android.media.AudioFormat;

import com.melveto.audio.AudPlayer;
import com.melveto.audio.Image;
import com.melveto.audio.Img;
import com.melveto.audio.Subtitle;
import com.melveto.audio.SubtitleItem;
import com.melveto.audio.Vib;
import com.melveto.audio.Vibration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@Implements(AudPlayer.class)
public class ShadowAudPlayer {
    /** The end-of-stream code (FFmpeg's AVERROR_EOF) that AudPlayer.decoding() checks. */
    public static final int END_OF_STREAM = -541478725;
    public static final int ERROR_NONE = 0;
    public static final int ERROR_FILE = 3;
    public static final int ERROR_DRM_REFUSED = 4;
    private static final int FRAMES_PER_DECODE = 1024;
    private static final AtomicLong handles = new AtomicLong();

    @RealObject private AudPlayer realObject;

    private long handle;
    private int outRate;
    private int outChannels;
    private int errorCode;
    private ZipFile zip;
    private ZipEntry audioEntry;
    // The WAV's format, where its samples start in the entry, and the read position.
    private int inRate;
    private int inChannels;
    private long dataStart;
    private long inFrames;
    private long outFrames;
    private long outPos;
    private InputStream in;
    private long inPos;
    private byte[] lastFrame;

    @Implementation
    protected long newHandle(int sampleRate, int channelConfig, int audioFormat, int bufferSize) {
        if (audioFormat != AudioFormat.ENCODING_PCM_16BIT)
            return 0;
        outRate = sampleRate;
        outChannels = channelConfig == AudioFormat.CHANNEL_OUT_MONO ? 1 : 2;
        handle = handles.incrementAndGet();
        return handle;
    }

    @Implementation
    protected synchronized boolean openFile(long handle, String file) {
        if (handle != this.handle)
            return false;
        try {
            zip = new ZipFile(file);
            audioEntry = zip.getEntry("audio.wav");
            if (audioEntry == null) {
                zip.close();
                zip = null;
                errorCode = ERROR_FILE;
                return false;
            }
            errorCode = ERROR_NONE;
            return true;
        } catch (IOException e) {
            errorCode = ERROR_FILE;
            return false;
        }
    }

    /** The DRM path: no certificate, key or file is ever accepted. */
    @Implementation
    protected synchronized boolean openFile(long handle, String cert, String audio, String key) {
        errorCode = ERROR_DRM_REFUSED;
        return false;
    }

    @Implementation
    protected synchronized int getErrorCode(long handle) {
        return errorCode;
    }

    /** Reads the WAV header: format, channels, rate and where the samples are. */
    @Implementation
    protected synchronized boolean openAudio(long handle) {
        if (handle != this.handle || zip == null)
            return false;
        try (DataInputStream h = new DataInputStream(zip.getInputStream(audioEntry))) {
            byte[] tag = new byte[4];
            h.readFully(tag);
            if (!"RIFF".equals(new String(tag, StandardCharsets.US_ASCII)))
                throw new IOException("not RIFF");
            readLe(h, 4);
            h.readFully(tag);
            if (!"WAVE".equals(new String(tag, StandardCharsets.US_ASCII)))
                throw new IOException("not WAVE");
            long pos = 12;
            int bits = 0;
            while (true) {
                h.readFully(tag);
                long size = readLe(h, 4);
                pos += 8;
                String id = new String(tag, StandardCharsets.US_ASCII);
                if ("fmt ".equals(id)) {
                    int format = (int) readLe(h, 2);
                    inChannels = (int) readLe(h, 2);
                    inRate = (int) readLe(h, 4);
                    readLe(h, 6);
                    bits = (int) readLe(h, 2);
                    h.skipBytes((int) size - 16);
                    if (format != 1 || bits != 16 || inChannels < 1 || inChannels > 2 || inRate <= 0)
                        throw new IOException("not 16-bit PCM");
                } else if ("data".equals(id)) {
                    if (bits == 0)
                        throw new IOException("no fmt chunk");
                    dataStart = pos;
                    inFrames = size / (2L * inChannels);
                    break;
                } else {
                    h.skipBytes((int) (size + (size & 1)));
                }
                pos += size + (size & 1);
            }
        } catch (IOException e) {
            errorCode = ERROR_FILE;
            return false;
        }
        outFrames = inFrames * outRate / inRate;
        return moveTo(0);
    }

    @Implementation
    protected synchronized long getDuration(long handle) {
        return inRate == 0 ? 0 : inFrames * 1000 / inRate;
    }

    @Implementation
    protected synchronized byte[] getCoverImage(long handle) {
        byte[] cover = entry("cover.jpg");
        return cover != null ? cover : entry("cover.png");
    }

    @Implementation
    protected synchronized byte[] getImage(long handle, String id) {
        return id == null ? null : entry(id);
    }

    @Implementation
    protected synchronized Subtitle parseSubtitle(long handle) {
        String[][] lines = lines("subtitle.txt", 3);
        if (lines == null)
            return null;
        Subtitle subtitle = new Subtitle();
        for (String[] l : lines) {
            SubtitleItem item = new SubtitleItem();
            item.setStart(l[0]);
            item.setEnd(l[1]);
            item.setSubtitle(l[2]);
            subtitle.getList().add(item);
        }
        return subtitle;
    }

    @Implementation
    protected synchronized Img parseImg(long handle) {
        String[][] lines = lines("image.txt", 2);
        if (lines == null)
            return null;
        Img img = new Img();
        for (String[] l : lines) {
            Image image = new Image();
            image.setStart(l[0]);
            image.setHref(l[1]);
            img.getList().add(image);
        }
        return img;
    }

    @Implementation
    protected synchronized Vib parseVib(long handle) {
        String[][] lines = lines("vibration.txt", 3);
        if (lines == null)
            return null;
        Vib vib = new Vib();
        for (String[] l : lines) {
            Vibration v = new Vibration();
            v.setStart(l[0]);
            v.setEnd(l[1]);
            v.setLevel(Integer.parseInt(l[2].trim()));
            vib.getList().add(v);
        }
        return vib;
    }

    @Implementation
    protected synchronized void rewind(long handle) {
        moveTo(0);
    }

    @Implementation
    protected synchronized boolean seek(long handle, long pos) {
        return moveTo(Math.max(0, Math.min(outFrames, pos * outRate / 1000)));
    }

    /**
     * One step of decoding. The frames are read under this shadow's lock and handed over outside
     * it, since insertFrame takes AudPlayer's lock, which seek and rewind hold when they come here.
     */
    @Implementation
    protected int decodeAudio(long handle) {
        byte[] pcm;
        long pts;
        boolean last;
        synchronized (this) {
            if (in == null)
                return errorCode = ERROR_FILE;
            if (outPos >= outFrames)
                return END_OF_STREAM;
            int count = (int) Math.min(FRAMES_PER_DECODE, outFrames - outPos);
            pts = outPos * 1000 / outRate;
            try {
                pcm = convert(outPos, count);
            } catch (IOException e) {
                return errorCode = ERROR_FILE;
            }
            outPos += count;
            last = outPos >= outFrames;
        }
        realObject.insertFrame(pcm, pts);
        return last ? END_OF_STREAM : 0;
    }

    @Implementation
    protected synchronized void closeHandle(long handle) {
        try {
            if (in != null)
                in.close();
            if (zip != null)
                zip.close();
        } catch (IOException e) {
        }
        in = null;
        zip = null;
    }

    /** Output frames [from, from + count) read from the WAV samples they map to. */
    private byte[] convert(long from, int count) throws IOException {
        long first = from * inRate / outRate;
        long lastIn = Math.min(inFrames - 1, (from + count - 1) * inRate / outRate);
        int frameBytes = 2 * inChannels;
        byte[] src = new byte[(int) (lastIn - first + 1) * frameBytes];
        int have = 0;
        // When resampling up, a chunk may start on the input frame the previous one ended on.
        if (first == inPos - 1 && lastFrame != null) {
            System.arraycopy(lastFrame, 0, src, 0, frameBytes);
            have = frameBytes;
        } else {
            skipTo(first);
        }
        new DataInputStream(in).readFully(src, have, src.length - have);
        inPos = lastIn + 1;
        lastFrame = java.util.Arrays.copyOfRange(src, src.length - frameBytes, src.length);
        byte[] out = new byte[count * 2 * outChannels];
        for (int i = 0; i < count; i++) {
            int j = (int) ((from + i) * inRate / outRate - first);
            for (int c = 0; c < outChannels; c++) {
                int s = (j * inChannels + Math.min(c, inChannels - 1)) * 2;
                int d = (i * outChannels + c) * 2;
                out[d] = src[s];
                out[d + 1] = src[s + 1];
            }
        }
        return out;
    }

    /** Sets the read position, reopening the entry when it goes back. */
    private boolean moveTo(long outFrame) {
        if (zip == null)
            return false;
        outPos = outFrame;
        try {
            long target = outFrame * inRate / outRate;
            if (in == null || target < inPos) {
                if (in != null)
                    in.close();
                in = zip.getInputStream(audioEntry);
                skipFully(in, dataStart);
                inPos = 0;
                lastFrame = null;
            }
            return true;
        } catch (IOException e) {
            errorCode = ERROR_FILE;
            return false;
        }
    }

    private void skipTo(long inFrame) throws IOException {
        if (inFrame < inPos)
            moveTo(outPos);
        skipFully(in, (inFrame - inPos) * 2 * inChannels);
        inPos = inFrame;
    }

    private static void skipFully(InputStream s, long n) throws IOException {
        while (n > 0) {
            long k = s.skip(n);
            if (k <= 0) {
                if (s.read() < 0)
                    throw new EOFException();
                k = 1;
            }
            n -= k;
        }
    }

    private static long readLe(DataInputStream s, int n) throws IOException {
        long v = 0;
        for (int i = 0; i < n; i++)
            v |= (long) s.readUnsignedByte() << (8 * i);
        return v;
    }

    private byte[] entry(String name) {
        if (zip == null)
            return null;
        ZipEntry e = zip.getEntry(name);
        if (e == null || e.isDirectory())
            return null;
        try (InputStream s = zip.getInputStream(e)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            s.transferTo(out);
            return out.toByteArray();
        } catch (IOException ex) {
            return null;
        }
    }

    /** The non-blank lines of a timeline entry, each split by TAB into `fields` parts. */
    private String[][] lines(String name, int fields) {
        byte[] text = entry(name);
        if (text == null)
            return null;
        return new String(text, StandardCharsets.UTF_8).lines().filter(l -> !l.isBlank())
                .map(l -> l.split("\t", fields)).filter(f -> f.length == fields).toArray(String[][]::new);
    }
}
