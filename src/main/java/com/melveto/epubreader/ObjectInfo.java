package com.melveto.epubreader;

import android.graphics.Rect;

/**
 * The object found at a point of the view: the content (href) it is in, its type, its start and
 * end object indexes, its rectangle, the link it points to and its reference (image name).
 */
public class ObjectInfo {
    private String content;
    private int type;
    private long start;
    private long end;
    private Rect rect;
    private String href;
    private String refString;

    public ObjectInfo(String content, int type, long start, long end, Rect rect, String href, String refString) {
        this.content = content;
        this.type = type;
        this.start = start;
        this.end = end;
        this.rect = rect;
        this.href = href;
        this.refString = refString;
    }

    public String getContent() {
        return content;
    }

    /**
     * 0 means no object at the point.
     */
    public int getType() {
        return type;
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

    /**
     * @return link target of a link object
     */
    public String getHref() {
        return href;
    }

    /**
     * @return reference of an image object, the name the image viewer opens
     */
    public String getRefString() {
        return refString;
    }
}
