/*
 * Plays decoded audio through an AudioTrack using two background threads that share this object's
 * monitor. The decoding thread calls the native decodeAudio while the queued Frame bytes stay at
 * or below minimumSampleSize. Frames enter the queue through insertFrame, and the play thread
 * removes them in order, writes their PCM bytes to the track and moves curr to each frame's pts.
 * play() starts both threads and pause() parks them. seek and rewind empty the queue and bump
 * seekCount so that a frame already being written cannot overwrite the new position, and close()
 * stops the threads and frees the native handle.
 */
package com.melveto.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.melveto.mylibrary.FileFormat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AudPlayer implements FramePlayer {
    /**
     * Repeats decoding() until close() clears isContinue, then nulls decodingThread so that a
     * later play() starts a new thread.
     */
    private class Decoding implements Runnable {

        public void run() {
            while (isContinue) {
                decoding();
            }
            decodingThread = null;
        }

    }

    private class Play implements Runnable {

        public void run() {
            while (isContinue) {
                playSound();
            }
            playThread = null;
        }

    }

    /**
     * One queued chunk of 16-bit stereo PCM bytes, with the timestamp that the play thread copies
     * into curr after writing it.
     */
    private class Frame {
        private byte[] buffers;
        private long pts;
    }

    /**
     * The same rate configures the AudioTrack, the minimum buffer query and the native handle, so
     * all three agree.
     */
    public static final int sampleRate = 44100;
    static {
        // Loaded once, when the class is initialised, so the native methods below can be bound
        // before any instance exists.
        System.loadLibrary("c++_shared");
        System.loadLibrary("avutil-52");
        System.loadLibrary("swresample-0");
        System.loadLibrary("avcodec-55");
        System.loadLibrary("avformat-55");
        System.loadLibrary("swscale-2");
        System.loadLibrary("avfilter-4");
        System.loadLibrary("FrameWork2");

        System.loadLibrary("ffmpeg_wrap");

        System.loadLibrary("Drm2");
        System.loadLibrary("AudPlayer");
    }

    private AudioTrack track;
    /**
     * Also the decoder's back-pressure threshold: decoding pauses once more queued bytes than this
     * are waiting.
     */
    private int minimumSampleSize;
    private Play play;
    private Decoding decoding;
    private Thread playThread;
    private Thread decodingThread;
    /**
     * Zero means no handle or already closed; most public methods test for it before calling
     * native code.
     */
    private long nativeHandle;
    private long duration;
    /**
     * Holds the msec argument after a seek, 0 after a rewind, and otherwise the pts of the last
     * frame written.
     */
    private long curr;

    private boolean isPlaying;
    /**
     * Both threads run while isContinue is true; isPlaying false parks them on wait() without
     * ending them.
     */
    private boolean isContinue;
    private int decodingCode;
    /**
     * A generation counter that lets playSound tell whether a seek or rewind happened while it was
     * writing outside the lock.
     */
    private int seekCount;
    /**
     * FIFO queue guarded by this object's monitor; every access happens inside a synchronized
     * block or method.
     */
    private ArrayList<Frame> buffers;

    public AudPlayer() {
        minimumSampleSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, minimumSampleSize, AudioTrack.MODE_STREAM);
        nativeHandle = newHandle(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, minimumSampleSize);
        buffers = new ArrayList<Frame>();
    }

    public boolean openFile(String certFile, String audFile, String key) throws IOException {
        if (nativeHandle == 0) {
            return false;
        }
        int type= FileFormat.getFileFormatByFileName(audFile);
        switch (type) {
            case 11:
                return openFile(nativeHandle, audFile);
            case 10:
                // Type 10 is the only branch that uses the certificate and key, and the key's
                // hyphens are removed first; a null key throws NullPointerException here.
                return openFile(nativeHandle, certFile, audFile, key.replaceAll("-", ""));
            case 13:
                return openFile(nativeHandle, audFile);
            default:
                return false;
        }
    }

    public int getErrorCode() {
        if (nativeHandle == 0) {
            return 1;
        }
        return getErrorCode(nativeHandle);
    }

    public boolean openAudio() {
        if (nativeHandle != 0)
            return openAudio(nativeHandle);
        return false;
    }

    public long getDuration() {
        // The native duration is cached, but a native result of 0 is queried again on every later
        // call.
        if (duration == 0 && nativeHandle != 0) {
            duration = getDuration(nativeHandle);
        }
        return duration;
    }

    @Override
    public void clearBuffer() {

    }

    /**
     * Clears both flags and wakes every waiter. It then waits up to 2 s for each of the decoding and
     * play threads before freeing the native handle. Zeroing the handle afterwards makes the guarded calls
     * return false, null or 1.
     */
    public void close() {
        synchronized (this) {
            isContinue = false;
            isPlaying = false;
            notifyAll();
        }
        try {
            if (decodingThread != null) {
                decodingThread.join(2000);
            }
            // A local copy is needed because Play.run nulls playThread when it exits, which could
            // happen between the null check and join.
            Thread player = playThread;
            if (player != null) {
                player.join(2000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        closeHandle(nativeHandle);
        if (track != null) {
            track.release();
        }
        nativeHandle = 0;
    }

    public Vib getVib() {
        return parseVib(nativeHandle);
    }

    public Img getImg() {
        return parseImg(nativeHandle);
    }

    public Subtitle getSubtitle() {
        return parseSubtitle(nativeHandle);
    }

    public InputStream getCoverImage() {
        if (nativeHandle != 0) {
            byte[] buf = getCoverImage(nativeHandle);
            if (buf != null) {
                return new ByteArrayInputStream(buf);
            }
        }
        return null;
    }

    public InputStream getImage(String id) {
        if (nativeHandle != 0) {
            byte[] buf = getImage(nativeHandle, id);
            if (buf != null) {
                return new ByteArrayInputStream(buf);
            }
        }
        return null;
    }

    @Override
    public long framePlay(long timestamp) {
        return 0;
    }

    public synchronized void play() {
        // Resetting decodingCode releases a decoder that is parked on the end-of-stream code.
        decodingCode = 0;
        isContinue = true;
        if (!isPlaying) {
            isPlaying = true;
        }
        if (play == null) {
            play = new Play();
        }
        if (playThread == null) {
            playThread = new Thread(play, "AudPlayer Play");
            playThread.start();
        }
        if (decoding == null) {
            decoding = new Decoding();
        }
        if (decodingThread == null) {
            decodingThread = new Thread(decoding, "AudPlayer Decoding");
            decodingThread.start();
        }
        // Wakes threads parked by pause(), by an empty queue or by a full queue, so they re-check
        // the flags.
        notifyAll();
    }

    public synchronized void pause() {
        isPlaying = false;
        notifyAll();
    }

    public synchronized void rewind() {
        // Incremented before the queue is cleared, so a frame that playSound is writing at this
        // moment will not move curr.
        seekCount++;
        buffers.clear();
        rewind(nativeHandle);
        curr = 0;
        notifyAll();
    }

    public synchronized void seek(long msec) {
        decodingCode = 0;
        seekCount++;
        buffers.clear();
        seek(nativeHandle, msec);
        curr = msec;
        notifyAll();
    }

    public long playTime() {
        return curr;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public boolean isFinishedPlaying() {
        // This becomes true when the play thread writes the frame that decoding() stamped with the
        // duration at end of stream.
        if (curr == getDuration()) {
            return true;
        }
        return false;
    }

    private void playSound() {
        Frame frame2 = null;
        int taken = 0;
        synchronized (this) {
            while (isPlaying) {
                if (buffers.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                else {
                    frame2 = buffers.remove(0);
                    taken = seekCount;
                    break;
                }
            }
            // Reached on pause or close. The track stops, then the thread waits once until play()
            // or close() notifies it, unless close() has already cleared isContinue.
            if (!isPlaying) {
                track.stop();
                try {
                    if (isContinue)
                        wait();
                } catch (InterruptedException e) {
                    return;
                }
                notifyAll();
                return;
            }
            notifyAll();
        }
        // The write happens outside the lock, so a blocking write does not stop insertFrame, seek
        // or pause from taking the monitor.
        if (frame2 != null && track != null) {
            if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                track.play();
            }
            track.write(frame2.buffers, 0, frame2.buffers.length);
            synchronized (this) {
                // Example: a frame taken while seekCount was 3 finishes writing after seek()
                // raised it to 4, so curr keeps the seek target instead of the old pts.
                if (taken == seekCount) {
                    curr = frame2.pts;
                }
            }
        }
    }

    /**
     * Sums the byte lengths of all queued frames; callers already hold the monitor.
     */
    private long sampleSize() {
        int size = 0;
        for (Frame f : buffers) {
            size += f.buffers.length;
        }
        return size;
    }

    private void decoding() {
        synchronized (this) {
            while (isContinue) {
                if (!isPlaying) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                else if (sampleSize() > minimumSampleSize) { // 缓冲已达到最小缓冲
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                else if (decodingCode == -541478725) { // end of stream
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                else {
                    break;
                }
            }
            notifyAll();
        }

        // decodeAudio runs outside the lock, so the play thread can keep draining the queue while
        // native decoding runs.
        if (!isContinue)
            return;
        decodingCode = decodeAudio(nativeHandle);
        // Stamping the last queued frame (or queuing an empty one) with the duration makes curr
        // reach getDuration() once that frame is written.
        if (decodingCode == -541478725) {
            synchronized (this) {
                int count = buffers.size();
                if (count > 0) {
                    buffers.get(count - 1).pts = getDuration();
                } else {
                    // An empty frame still carries the duration to curr when the queue is already
                    // empty at end of stream.
                    Frame f = new Frame();
                    f.buffers = new byte[0];
                    f.pts = getDuration();
                    buffers.add(f);
                    notifyAll();
                }
            }
        }
    }

    @Override
    public synchronized int insertFrame(byte[] data, long pts) {
        // Frames that arrive while paused are discarded, but waiters are still notified.
        if (isPlaying) {
            Frame f = new Frame();
            f.buffers = data;
            f.pts = pts;
            buffers.add(f);
        }
        notifyAll();
        return 0;
    }

    /**
     * Every native method except this one takes the handle it returns, and close() releases it
     * through closeHandle.
     */
    private native long newHandle(int sampleRate, int channelConfig, int audioFormat, int bufferSize);
    private native boolean openFile(long handle, String file);
    private native boolean openFile(long handle, String cert, String audio, String key) throws IOException;
    private native int getErrorCode(long handle);
    private native boolean openAudio(long handle);
    private native long getDuration(long handle);
    private native byte[] getCoverImage(long handle);
    private native byte[] getImage(long handle, String id);
    private native Vib parseVib(long handle);
    private native Img parseImg(long handle);
    private native Subtitle parseSubtitle(long handle);
    private native void rewind(long handle);
    private native boolean seek(long handle, long pos);
    private native int decodeAudio(long handle);
    private native void closeHandle(long handle);



}
