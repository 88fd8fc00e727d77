/*
 * Plays a GIF asset on a worker thread: the worker decodes the asset, walks its frames, posts each
 * one to a Handler and sleeps for that frame's delay. Visibility drives the worker. VISIBLE starts
 * or resumes it, INVISIBLE pauses it by making it wait on the view's monitor, and GONE asks it to
 * finish. The worker shares the volatile flags isRunning, isContinue and callShutdown with the UI
 * side, and start(), stop() and shutdown() change them while holding the monitor the worker waits
 * on.
 */
package com.melveto.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import eu.andlabs.tutorial.animatedgifs.decoder.GifDecoder;

import java.io.InputStream;

public class LoadingGifBlack extends AppCompatImageView implements Runnable {

    private String threadName = "LoadingGifBlack";
    /**
     * Set by shutdown() and read by a paused worker, which then ends its loop instead of waiting.
     */
    protected volatile boolean callShutdown = false;
    private volatile boolean isRunning = false;
    private volatile boolean isContinue = false;

    private GifDecoder mGifDecoder;
    private Bitmap mTmpBitmap;
    /**
     * Created on the thread that constructs the view, so frames are posted to that thread's
     * looper.
     */
    final Handler mHandler = new Handler();
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            // The recycled check stops setImageBitmap from receiving a bitmap that can no longer
            // be drawn.
            if (mTmpBitmap != null && !mTmpBitmap.isRecycled()) {
                setImageBitmap(mTmpBitmap);
            }
        }
    };
    private Thread thread;
    private AssetManager assetManager;

    public LoadingGifBlack(Context context) {
        this(context, null, 0);
    }

    public LoadingGifBlack(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The initial visibility is applied the same way as in setVisibility, so a visible view starts
     * its worker while it is being constructed.
     */
    public LoadingGifBlack(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        assetManager = context.getAssets();
        int viewVisibility = super.getVisibility();
        switch (viewVisibility) {
            case VISIBLE:
                start();
                break;
            case INVISIBLE:
                stop();
                break;
            case GONE:
                shutdown();
                break;
        }
    }

    private void init() throws Exception {
        InputStream gifStream = assetManager.open("loading_black_200.gif");
        mGifDecoder = new GifDecoder();
        mGifDecoder.read(gifStream);
        gifStream.close();
    }

    public void run() {
        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing both flags lets a later start() create a new worker rather than only
            // resuming this one.
            this.isRunning = false;
            isContinue = false;
            return;
        }
        int frameCount = mGifDecoder.getFrameCount();
        int loopCount = mGifDecoder.getLoopCount();
        int repetitionCounter = 0;
        while (isRunning) {
            for (int i = 0; i < frameCount; i++) {
                if (isContinue) {
                    mTmpBitmap = mGifDecoder.getFrame(i);
                    int t = mGifDecoder.getDelay(i);
                    mHandler.post(mUpdateResults);
                    try {
                        Thread.sleep(t);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (callShutdown) {
                        isRunning = false;
                    } else {
                        synchronized (this) {
                            try {
                                wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // A loop count of zero leaves the counter at 0, so the test below never passes and the
            // GIF repeats until shutdown. A loop count of 2 stops playback after three passes,
            // when the counter reaches 3.
            if (loopCount != 0) {
                repetitionCounter++;
            }
            if (repetitionCounter > loopCount) {
                this.isRunning = false;
                isContinue = false;
            }
        }
        this.isRunning = false;
        mGifDecoder.shutdown();
    }

    @Override
    public void setVisibility(int viewVisibility) {
        super.setVisibility(viewVisibility);
        switch (viewVisibility) {
            case VISIBLE:
                start();
                break;
            case INVISIBLE:
                stop();
                break;
            case GONE:
                shutdown();
                break;
        }
    }

    private void start() {
        // If a shutdown is still in progress, this waits up to two seconds for the old worker to
        // end, so that the isRunning check below can tell whether a new thread is needed.
        if (callShutdown && isRunning) {
            try {
                System.out.println(Thread.currentThread().getName() + " join " + threadName);
                thread.join(2000);
                thread.interrupt();
            } catch (InterruptedException ex) {
                return;
            }
        }
        synchronized (this) {
            callShutdown = false;
            if (!this.isRunning) {
                isContinue = true;
                this.isRunning = true;
                thread = new Thread(this, threadName);
                thread.start();
                System.out.println(Thread.currentThread().getName() + " start thread " + threadName);
            } else {
                if (!isContinue) {
                    isContinue = true;
                }
            }
            this.notifyAll();
        }
    }
    private synchronized void stop() {
        isContinue = false;
        this.notifyAll();
        System.out.println(Thread.currentThread().getName() + " stop thread " + threadName);
    }

    public boolean isRunning() {
        return isRunning;
    }

    public synchronized void shutdown() {
        if (isRunning) {
            callShutdown = true;
            isContinue = false;
            this.notifyAll();
            System.out.println(Thread.currentThread().getName() + " shutdown thread " + threadName);
        }
    }
}
