/*
 * Stand-in for Android-Image-Cropper's com.theartofdev.edmodo.cropper.CropImageView (image cropper,
 * not served by any registry): shows a bitmap with a crop window the user moves (drag inside) and
 * resizes (drag a corner), kept at a fixed aspect ratio when one is set, and cuts that part out of
 * the bitmap. Only what the project names (Guidelines) and what CropImageActivity uses.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the bitmap fitted in the view and dims it outside the crop window; one finger moves the
 * window or drags a corner. Unlike the library's view, it has no edge handles, no pinch zoom and
 * no rotation.
 */
public class CropImageView extends View {
    /** When the lines that split the crop window in thirds are shown. */
    public enum Guidelines {
        OFF,
        ON_TOUCH,
        ON
    }

    private static final int DRAG_NONE = 0;
    private static final int DRAG_MOVE = 1;
    private static final int DRAG_CORNER = 2;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidelinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float touchRadius;
    private final float minWindowSize;

    private Bitmap bitmap;
    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private float paddingRatio = 0.1f;
    private int aspectX;
    private int aspectY;

    /** Where the bitmap is drawn in the view, and the crop window, both in view coordinates. */
    private final RectF imageRect = new RectF();
    private final RectF window = new RectF();

    private int drag = DRAG_NONE;
    /** While resizing: the corner that stays put. */
    private float anchorX;
    private float anchorY;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        minWindowSize = 42 * density;
        dimPaint.setColor(Color.argb(119, 0, 0, 0));
        borderPaint.setColor(Color.argb(170, 255, 255, 255));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3 * density);
        guidelinePaint.setColor(Color.argb(170, 255, 255, 255));
        guidelinePaint.setStyle(Paint.Style.STROKE);
        guidelinePaint.setStrokeWidth(1 * density);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        layoutImage();
        invalidate();
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines != null ? guidelines : Guidelines.ON_TOUCH;
        invalidate();
    }

    public void setInitialCropWindowPaddingRatio(float ratio) {
        paddingRatio = Math.max(0f, Math.min(ratio, 0.5f));
        layoutImage();
        invalidate();
    }

    /** Keeps the crop window at aspectRatioX : aspectRatioY; 0 for either leaves it free. */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        // A value of 0 or below is clamped to 0 and frees the ratio, unlike the library, which
        // rejects such a value with an exception.
        aspectX = Math.max(0, aspectRatioX);
        aspectY = Math.max(0, aspectRatioY);
        layoutImage();
        invalidate();
    }

    /** The part of the bitmap inside the crop window, or null while there is no bitmap. */
    public Bitmap getCroppedImage() {
        if (bitmap == null || imageRect.isEmpty()) {
            return null;
        }
        float scale = bitmap.getWidth() / imageRect.width();
        Rect src = new Rect(
                Math.round((window.left - imageRect.left) * scale),
                Math.round((window.top - imageRect.top) * scale),
                Math.round((window.right - imageRect.left) * scale),
                Math.round((window.bottom - imageRect.top) * scale));
        if (!src.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) || src.isEmpty()) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, src.left, src.top, src.width(), src.height());
    }

    private boolean fixedAspect() {
        return aspectX > 0 && aspectY > 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    /** Fits the bitmap in the view and puts the first crop window in its middle. */
    private void layoutImage() {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (bitmap == null || w <= 0 || h <= 0) {
            imageRect.setEmpty();
            window.setEmpty();
            return;
        }
        float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
        float iw = bitmap.getWidth() * scale;
        float ih = bitmap.getHeight() * scale;
        float left = getPaddingLeft() + (w - iw) / 2;
        float top = getPaddingTop() + (h - ih) / 2;
        imageRect.set(left, top, left + iw, top + ih);

        float maxW = iw * (1 - 2 * paddingRatio);
        float maxH = ih * (1 - 2 * paddingRatio);
        float ww = maxW;
        float wh = maxH;
        if (fixedAspect()) {
            wh = ww * aspectY / aspectX;
            if (wh > maxH) {
                wh = maxH;
                ww = wh * aspectX / aspectY;
            }
        }
        float cx = imageRect.centerX();
        float cy = imageRect.centerY();
        window.set(cx - ww / 2, cy - wh / 2, cx + ww / 2, cy + wh / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || imageRect.isEmpty()) {
            return;
        }
        canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);

        // dim the image outside the window
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, window.top, dimPaint);
        canvas.drawRect(imageRect.left, window.bottom, imageRect.right, imageRect.bottom, dimPaint);
        canvas.drawRect(imageRect.left, window.top, window.left, window.bottom, dimPaint);
        canvas.drawRect(window.right, window.top, imageRect.right, window.bottom, dimPaint);

        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && drag != DRAG_NONE)) {
            float thirdW = window.width() / 3;
            float thirdH = window.height() / 3;
            for (int i = 1; i <= 2; i++) {
                canvas.drawLine(window.left + thirdW * i, window.top, window.left + thirdW * i, window.bottom, guidelinePaint);
                canvas.drawLine(window.left, window.top + thirdH * i, window.right, window.top + thirdH * i, guidelinePaint);
            }
        }
        canvas.drawRect(window, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || bitmap == null || imageRect.isEmpty()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                drag = startDrag(x, y);
                lastX = x;
                lastY = y;
                if (drag != DRAG_NONE) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    invalidate();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (drag == DRAG_MOVE) {
                    moveWindow(x - lastX, y - lastY);
                } else if (drag == DRAG_CORNER) {
                    resizeWindow(x, y);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                drag = DRAG_NONE;
                getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                return true;
            default:
                return drag != DRAG_NONE;
        }
    }

    /** A touch near a corner resizes the window, one inside it moves it. */
    private int startDrag(float x, float y) {
        float[][] corners = {
                {window.left, window.top, window.right, window.bottom},
                {window.right, window.top, window.left, window.bottom},
                {window.left, window.bottom, window.right, window.top},
                {window.right, window.bottom, window.left, window.top}};
        for (float[] c : corners) {
            if (Math.abs(x - c[0]) <= touchRadius && Math.abs(y - c[1]) <= touchRadius) {
                anchorX = c[2];
                anchorY = c[3];
                return DRAG_CORNER;
            }
        }
        return window.contains(x, y) ? DRAG_MOVE : DRAG_NONE;
    }

    private void moveWindow(float dx, float dy) {
        dx = Math.max(imageRect.left - window.left, Math.min(dx, imageRect.right - window.right));
        dy = Math.max(imageRect.top - window.top, Math.min(dy, imageRect.bottom - window.bottom));
        window.offset(dx, dy);
    }

    /** The dragged corner follows the finger; the opposite corner stays; the window stays on the image. */
    private void resizeWindow(float x, float y) {
        float dirX = x >= anchorX ? 1 : -1;
        float dirY = y >= anchorY ? 1 : -1;
        float maxW = dirX > 0 ? imageRect.right - anchorX : anchorX - imageRect.left;
        float maxH = dirY > 0 ? imageRect.bottom - anchorY : anchorY - imageRect.top;
        float w = Math.min(Math.abs(x - anchorX), maxW);
        float h = Math.min(Math.abs(y - anchorY), maxH);
        if (fixedAspect()) {
            float ratio = (float) aspectY / aspectX;
            // the larger of the two drags decides, then both are held to the image
            if (h < w * ratio) {
                h = w * ratio;
            } else {
                w = h / ratio;
            }
            if (h > maxH) {
                h = maxH;
                w = h / ratio;
            }
            if (w > maxW) {
                w = maxW;
                h = w * ratio;
            }
            float min = Math.min(minWindowSize, Math.min(maxW, maxH / ratio));
            if (w < min) {
                w = min;
                h = w * ratio;
            }
        } else {
            w = Math.max(w, Math.min(minWindowSize, maxW));
            h = Math.max(h, Math.min(minWindowSize, maxH));
        }
        float ex = anchorX + dirX * w;
        float ey = anchorY + dirY * h;
        window.set(Math.min(anchorX, ex), Math.min(anchorY, ey), Math.max(anchorX, ex), Math.max(anchorY, ey));
    }
}
