/*
 * Stand-in for the andlabs animated-GIF tutorial's GifDecoder (not a published package): reads a
 * GIF and gives its frames, delays and loop count, handing the decoding on to the served
 * com.github.bumptech.glide:gifdecoder. Only the members the project calls.
 */
package eu.andlabs.tutorial.animatedgifs.decoder;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class GifDecoder {
    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;

    private final ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
    private final ArrayList<Integer> delays = new ArrayList<Integer>();
    private int loopCount = 1;

    /**
     * Decodes every frame of the stream; returns STATUS_OK, or STATUS_FORMAT_ERROR for data that
     * is no readable GIF.
     */
    public int read(InputStream is) throws IOException {
        StandardGifDecoder decoder = new StandardGifDecoder(new BitmapProvider());
        if (decoder.read(is, is.available()) != StandardGifDecoder.STATUS_OK || decoder.getFrameCount() == 0) {
            return STATUS_FORMAT_ERROR;
        }
        for (int i = 0; i < decoder.getFrameCount(); i++) {
            decoder.advance();
            Bitmap frame = decoder.getNextFrame();
            if (frame == null) {
                return STATUS_FORMAT_ERROR;
            }
            frames.add(frame.copy(Bitmap.Config.ARGB_8888, false));
            delays.add(decoder.getDelay(i));
        }
        // 0 repeats forever; a GIF without a loop extension plays once
        loopCount = decoder.getLoopCount();
        decoder.clear();
        return STATUS_OK;
    }

    public int getFrameCount() {
        return frames.size();
    }

    public int getLoopCount() {
        return loopCount;
    }

    public Bitmap getFrame(int n) {
        return n >= 0 && n < frames.size() ? frames.get(n) : null;
    }

    /** The frame's delay in milliseconds. */
    public int getDelay(int n) {
        return n >= 0 && n < delays.size() ? delays.get(n) : -1;
    }

    public void shutdown() {
        frames.clear();
        delays.clear();
    }

    private static class BitmapProvider implements com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider {
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        public void release(Bitmap bitmap) {
        }

        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        public void release(byte[] bytes) {
        }

        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        public void release(int[] array) {
        }
    }
}
