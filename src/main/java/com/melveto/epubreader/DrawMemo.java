package com.melveto.epubreader;

import android.graphics.Rect;

/**
 * A memo bar drawn on the current frame: its content, start and end object indexes and its bar
 * rectangle.
 */
public class DrawMemo {
    private String href;
    private long start;
    private long end;
    private Rect rect;

    public DrawMemo(String href, long start, long end, Rect rect) {
        this.href = href;
        this.start = start;
        this.end = end;
        this.rect = rect;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public Rect getRect() {
        return rect;
    }
}
