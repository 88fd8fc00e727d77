/*
 * Draws an EPUB page with a text-selection overlay on top of CustomImageView. Once a
 * SurfaceRenderer is set, onDraw hands the canvas to it instead of the base drawing, then paints
 * the selection rect, the start and end rects and finally the start and end handle drawables, so
 * handles sit above the highlights. The setters only store values, so changes show at the next
 * onDraw.
 */
package com.melveto.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class EpubView extends CustomImageView {
    /**
     * Each overlay piece is drawn only while non-null; clearSelection resets all five.
     */
    private SelectionRect selectionRect;
    private SelectionRect startRect;
    private SelectionRect endRect;
    private SelectionBtn startBtn;
    private SelectionBtn endBtn;
    private SurfaceRenderer renderer;

    public EpubView(Context context) {
        super(context);
    }

    public EpubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EpubView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without a renderer the view draws as its base class does, and the overlay is not drawn.
        if (renderer == null)
            super.onDraw(canvas);
        else
            drawInternal(canvas);
    }

    private void drawInternal(Canvas canvas) {
        renderer.draw(canvas);

        if (selectionRect != null)
            canvas.drawRect(selectionRect.rect, selectionRect.paint);

        if (startRect != null)
            canvas.drawRect(startRect.rect, startRect.paint);

        if (endRect != null)
            canvas.drawRect(endRect.rect, endRect.paint);

        if (startBtn != null) {
            // Bounds are reapplied on every draw, so later changes to the stored Rect move the
            // handle.
            startBtn.btn.setBounds(startBtn.rect);
            startBtn.btn.draw(canvas);
        }

        if (endBtn != null) {
            endBtn.btn.setBounds(endBtn.rect);
            endBtn.btn.draw(canvas);
        }

    }

    public void setSurfaceRenderer(SurfaceRenderer renderer) {
        this.renderer = renderer;
    }

    public void setSelectionRect(Rect rect, Paint paint) {
        selectionRect = new SelectionRect(rect, paint);
    }

    // which: 0 = start, anything else = end
    public void setSelectionRect(int which, Rect rect, Paint paint) {
        if (which == 0)
            startRect = new SelectionRect(rect, paint);
        else
            endRect = new SelectionRect(rect, paint);
    }

    /**
     * Like setSelectionRect(int, ...): which 0 sets the start handle, any other value the end.
     */
    public void setSelectionBtn(int which, Drawable drawable, Rect rect) {
        if (which == 0)
            startBtn = new SelectionBtn(drawable, rect);
        else
            endBtn = new SelectionBtn(drawable, rect);
    }

    public void clearSelection() {
        selectionRect = startRect = endRect = null;
        startBtn = endBtn = null;
    }

    /**
     * Holds the caller's Rect and Paint by reference, not copies.
     */
    public class SelectionRect {
        public Rect rect;
        public Paint paint;

        public SelectionRect(Rect rect, Paint paint) {
            this.rect = rect;
            this.paint = paint;
        }
    }

    public class SelectionBtn {
        public Drawable btn;
        public Rect rect;

        public SelectionBtn(Drawable d, Rect r) {
            this.btn = d;
            this.rect = r;
        }
    }
}
