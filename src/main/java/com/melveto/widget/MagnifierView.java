/*
 * Draws a magnified patch of a bitmap inside a rounded, bordered frame. setCaptureBitmap supplies
 * the source bitmap, the point to magnify and the frame size. onDraw copies the source and crops a
 * window half the frame size centred on that point. It then scales the window by two to fill the
 * frame, masks it with rounded corners and draws it at the view's origin. Without a captured
 * bitmap, the view's own drawable is used.
 */
package com.melveto.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class MagnifierView extends AppCompatImageView {
    private Bitmap bitmap;
    private int borderWidth;
    private int borderColor;
    private int borderCorner;
    private int frameHeight;
    private int frameWidth;
    private int x, y;

    public MagnifierView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap b = getBitmapResource();
        if (b != null) {
            Bitmap bitmap = b.copy(Bitmap.Config.ARGB_8888, true);
            b = getScaleBitmap(bitmap);
            bitmap = getRoundBorderBitmap(b);
            canvas.drawBitmap(bitmap, 0, 0, null);
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Prefers the captured bitmap. Otherwise it needs a laid-out view and a drawable that is a
     * BitmapDrawable, because the drawable is cast without a check.
     */
    private Bitmap getBitmapResource() {
        if (bitmap == null) {
            Drawable drawable = getDrawable();
            if (drawable == null) {
                return null;
            }
            if (getWidth() == 0 || getHeight() == 0) {
                return null;
            }
            return ((BitmapDrawable) drawable).getBitmap();
        } else {
            return bitmap;
        }
    }

    /**
     * Example: a 200x100 frame, point (30, 300) and a 400x320 source give a 100x50 window. nX = 30
     * - 50 = -20 clamps to 0, and nY = 300 - 25 = 275 clamps to 320 - 50 = 270, so the crop stays
     * inside the source and the scaled result is 200x100.
     */
    private Bitmap getScaleBitmap(Bitmap bitmape) {
        int scaleFactor = 2;
        int nW = (int) (frameWidth / (float) scaleFactor);
        int nH = (int) (frameHeight / (float) scaleFactor);
        int nX = x - nW / 2;
        int nY = y - nH / 2;
        if (nX < 0) {
            nX = 0;
        } else if (nX > bitmape.getWidth() - nW) {
            nX = bitmape.getWidth() - nW;
        }
        if (nY < 0) {
            nY = 0;
        } else if (nY > bitmape.getHeight() - nH) {
            nY = bitmape.getHeight() - nH;
        }
        Bitmap b = Bitmap.createBitmap(bitmape, nX, nY, nW, nH);
        Matrix matrix = new Matrix();
        matrix.postScale(scaleFactor, scaleFactor);
        return Bitmap.createBitmap(b, 0, 0, nW, nH, matrix, true);
    }

    private Bitmap getRoundBorderBitmap(Bitmap source) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        Bitmap output = Bitmap.createBitmap(sourceWidth, sourceHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, sourceWidth, sourceHeight);
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // The filled rounded rectangle acts as a mask. With SRC_IN, the next draw keeps source
        // pixels only where the mask was painted, which leaves the corners transparent.
        canvas.drawRoundRect(rectF, borderCorner, borderCorner, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, rect, rect, paint);
        // The scaled source is no longer needed once it has been drawn into the output.
        if (!source.isRecycled()) {
            source.recycle();
        }
        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        canvas.drawRoundRect(rectF, borderCorner, borderCorner, paint);
        return output;
    }

    public void setCaptureBitmap(int x, int y, int frameWidth, int frameHeight, Bitmap bitmap) {
        this.x = x;
        this.y = y;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.bitmap = bitmap;
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    public void setBorderWidth(int width) {
        borderWidth = width;
    }

    public void setBorderCorner(int corner) {
        this.borderCorner = corner;
    }
}
