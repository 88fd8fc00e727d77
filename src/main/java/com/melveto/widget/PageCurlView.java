/*
 * Animates a page turn between the bitmap last given to setImageBitmap and a second bitmap.
 * setFlipBitmap chooses which bitmap lies underneath for the direction and resets the geometry.
 * flip() then starts or wakes a worker that moves the fold one step per frame, recomputes the
 * points and requests a redraw. onDraw paints one page in full, the other clipped to A-B-C-D, and
 * a shadowed polygon for the flap.
 */
package com.melveto.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PageCurlView extends AppCompatImageView {

    private static final int FLIP_NO = 0;
    private static final int FLIP_START = 1;
    private static final int FLIP_END = 2;

    private OnFlipEventListener fe;
    private FlippingThread flippingThread;

    private Bitmap src, page1, page2;
    private Paint paint, curlPaint;

    private long duration = 500;
    private int fps = 30;
    private float frame = 1;
    private int sleep;
    private float incX;
    private float distance;
    /**
     * FLIP_NO makes onDraw fall back to the plain image. FLIP_START keeps the worker stepping.
     * FLIP_END is set when the fold leaves its range, after which the worker waits.
     */
    private int flipStep = FLIP_NO;

    private boolean isForward;
    private boolean isDestroyed;

    private int width;
    private int height;

    /**
     * A is the fold point on the bottom edge and D the fold end on the right or top edge. E and F
     * are the flap's outer corners, while B and C are the right-hand corners.
     */
    private PointF A, B, C, D, E, F;

    public PageCurlView(Context context) {
        super(context);
        init();
    }

    public PageCurlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint();
        curlPaint = new Paint();
        curlPaint.setColor(Color.WHITE);
        curlPaint.setAntiAlias(true);
        curlPaint.setStyle(Paint.Style.FILL);
        curlPaint.setShadowLayer(10.0f, -5.0f, 5.0f, 0x99000000);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        src = bm;
        flipStep = FLIP_NO;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        flipStep = FLIP_NO;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (page2 == null || flipStep == FLIP_NO) {
            super.onDraw(canvas);
            return;
        }
        canvas.drawBitmap(page1, 0, 0, paint);
        canvas.save();
        canvas.clipPath(makePage2Path());
        canvas.drawBitmap(page2, 0, 0, paint);
        canvas.restore();
        canvas.drawPath(makeCurlPath(), curlPaint);
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long mils) {
        this.duration = mils;
    }

    public void setCurlPageColor(int bgColor) {
        curlPaint.setColor(bgColor);
    }

    public void setShadowColor(int shColor) {
        curlPaint.setShadowLayer(10.0f, -5.0f, 5.0f, shColor);
    }

    /**
     * Ignored while a flip runs. It must be called before each flip() because it resets distance;
     * a finished flip leaves distance out of range, so the next step would end at once.
     */
    public void setFlipBitmap(Bitmap page2, boolean forward) {
        if (flipStep == FLIP_START) return;
        isForward = forward;
        if (isForward) {
            page1 = src;
            this.page2 = page2;
        } else {
            this.page2 = src;
            page1 = page2;
        }
        initPoint();
    }

    /**
     * Example: 500 ms at 30 fps gives 15 frames and a 33 ms sleep. On a 600 px wide view, incX is
     * 40 px per step. Forward flips start distance at 0 and grow it; backward flips start at the
     * width and shrink it.
     */
    private void initPoint() {
        float duration = this.duration / 1000.0f;
        frame = duration * fps;
        sleep = (int) (1000 / fps);
        incX = width / frame;

        if (isForward) {
            distance = 0;
        } else {
            distance = width ;
        }

        A = new PointF(incX, 0);
        B = new PointF(width, height);
        C = new PointF(width, 0);
        D = new PointF(0, 0);
        E = new PointF(0, 0);
        F = new PointF(0, 0);
    }

    private Path makePage2Path() {
        Path path = new Path();
        path.moveTo(A.x, A.y);
        path.lineTo(B.x, B.y);
        path.lineTo(C.x, C.y);
        path.lineTo(D.x, D.y);
        path.lineTo(A.x, A.y);
        return path;
    }

    private Path makeCurlPath() {
        Path path = new Path();
        path.moveTo(A.x, A.y);
        path.lineTo(D.x, D.y);
        path.lineTo(E.x, E.y);
        path.lineTo(F.x, F.y);
        path.lineTo(A.x, A.y);
        return path;
    }

    private void nextPath() {
        // Example: width 600, height 800 and distance 200 give A = (400, 800). Since 400 > 300, D
        // = (600, 400) on the right edge, and E is set to D. The angle is 2·atan(400 / 200), and F
        // = (280, 640), which lies distance away from A just as B does.
        float X = width - distance; // X coordinate of A
        float Y = height; // Y coordinate of A

        float dX, dY;
        if (X > width / 2) {
            dX = width; // X coordinate of D
            dY = height - (width - X) * height / X; // Y coordinate of D
        } else {
            dX = 2 * X;
            dY = 0;
        }

        double angle = Math.atan((height - dY) / (distance + dX - width)) * 2;

        float x1 = (float) (dX + (width - dX) * Math.cos(angle));
        float y1 = (float) -((width - dX) * Math.sin(angle));

        float x2 = (float) ((width - distance) + distance * Math.cos(angle));
        float y2 = (float) (height - distance * Math.sin(angle));

        if (X > width / 2) {
            x1 = dX;
            y1 = dY;
        }

        A.x = X;
        A.y = Y;
        D.x = dX;
        D.y = dY;
        E.x = x1;
        E.y = y1;
        F.x = x2;
        F.y = y2;
    }

    static String toStringF(PointF p) {
        return "(" + p.x + "," + p.y + ")";
    }

    /**
     * Uses one worker at a time. A new worker is started when none exists or the last one was shut
     * down, and a waiting worker is simply woken. Calls made while the worker is flipping do
     * nothing.
     */
    public synchronized void flip() {
        if (flippingThread == null) {
            flippingThread = new FlippingThread();
            flipStep = FLIP_START;
            isDestroyed = false;
            new Thread(flippingThread, "Flipping").start();
        } else if (flipStep != FLIP_START) {
            flipStep = FLIP_START;
            if (isDestroyed) {
                isDestroyed = false;
                flippingThread = new FlippingThread();
                new Thread(flippingThread, "Flipping").start();
            } else {
                notifyAll();
            }
        }
    }

    private void flipping() {
        // The range check runs before stepping, so the frame whose distance is just past the range
        // is still drawn before FLIP_END is set. onFLipEnd runs on the worker thread.
        if (distance > width || distance < 0) {
            flipStep = FLIP_END;
            if (fe != null) fe.onFLipEnd();
            return;
        }

        if (isForward) {
            distance += incX;
        } else {
            distance -= incX;
        }
        nextPath();
        postInvalidate();
    }

    public synchronized void shutdown() {
        isDestroyed = true;
        notifyAll();
    }

    public void setOnFlipEvent(OnFlipEventListener fe) {
        this.fe = fe;
    }

    public interface OnFlipEventListener {
        public void onFLipEnd();

        public void onFlipStart();
    }

    /**
     * Animates while flipStep is FLIP_START; otherwise it waits on the view's monitor for flip()
     * or shutdown(). An interrupt counts as shutdown. It also leaves once flip() has replaced it.
     * On exit it clears flippingThread, so the next flip() builds a new worker.
     */
    private class FlippingThread implements Runnable {
        public void run() {
            while (true) {
                if (isDestroyed || flippingThread != this) break;
                if (flipStep == FLIP_START) {
                    flipping();
                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException e) {
                        isDestroyed = true;
                    }
                } else {
                    synchronized (PageCurlView.this) {
                        // Rechecked under the lock so that a flip() or shutdown() made after the
                        // unlocked check cannot have its notifyAll missed and leave the worker
                        // waiting.
                        if (!isDestroyed && flipStep != FLIP_START) {
                            try {
                                PageCurlView.this.wait();
                            } catch (InterruptedException e) {
                                isDestroyed = true;
                            }
                        }
                    }
                }
            }
            synchronized (PageCurlView.this) {
                // Only the current worker clears the field, so a replaced worker cannot erase its
                // successor.
                if (flippingThread == this) {
                    flippingThread = null;
                    isDestroyed = true;
                }
            }
        }
    }

}
