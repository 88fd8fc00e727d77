package com.melveto.shadows;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.melveto.widget.EpubSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the native GL view behind com.melveto.widget.EpubSurfaceView (its `native`
 * methods), which draws an EpubDocument's scroll view: a Robolectric shadow registered in
 * robolectric.properties. A plain stand-in: the view is bound to the document's handle and paints
 * the document's view rect, in the background colour it was given, into a frame of the surface's
 * size. It extends Robolectric's own GLSurfaceView shadow, as a view's shadow must. (Robolectric makes no GL surface, so GLSurfaceView never calls the renderer there.)
 */
@Implements(EpubSurfaceView.class)
public class ShadowEpubSurfaceView extends ShadowGLSurfaceView {
    private static final AtomicLong HANDLES = new AtomicLong(0x7000);

    private long documentHandle;
    private Rect viewRect;
    private int background;
    private Bitmap frame;

    @Implementation
    protected long init(long documentHandle) {
        this.documentHandle = documentHandle;
        return HANDLES.incrementAndGet();
    }

    @Implementation
    protected void term(long handle) {
        frame = null;
    }

    @Implementation
    protected void setDocumentHandle(long handle, long documentHandle) {
        this.documentHandle = documentHandle;
    }

    @Implementation
    protected void setViewRect(long handle, int x, int y, int width, int height) {
        viewRect = new Rect(x, y, x + width, y + height);
    }

    @Implementation
    protected void updateSize(long handle, int width, int height) {
        frame = width > 0 && height > 0 ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : null;
    }

    @Implementation
    protected void setBackground(long handle, int color) {
        background = color;
    }

    @Implementation
    protected void draw(long handle) {
        ShadowEpubDocument document = ShadowEpubDocument.of(documentHandle);
        if (frame != null && document != null) {
            Rect rect = viewRect != null ? viewRect : new Rect(0, 0, frame.getWidth(), frame.getHeight());
            frame.eraseColor(background);
            document.paint(frame, rect.left, rect.top, rect.right, rect.bottom, background);
        }
    }
}
