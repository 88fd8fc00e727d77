/*
 * Stand-in for the Radaee PDF SDK's com.radaee.pdf.Page (renderer, not served by any registry): one
 * page of an open Document. This plain renderer draws no page content: RenderThumb fills the bitmap
 * with a plain page colour. The page's text (ObjsStart and the Objs* members) is read from its
 * content streams by the Document. Only the members the project and its PDF viewers call.
 */
package com.radaee.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;

public class Page {
    /** The plain colour a page is rendered in. */
    static final int PAGE_COLOR = Color.WHITE;

    /** An annotation on a page, as handed to RadaeePluginCallback's onAnnotTapped. */
    public static class Annotation {
    }

    private Document doc;
    private final int pageno;
    private Document.TextChars chars;

    Page(Document doc, int pageno) {
        this.doc = doc;
        this.pageno = pageno;
    }

    /** Renders the page to fill bmp; false once the page or its document is closed. */
    public boolean RenderThumb(Bitmap bmp) {
        Document d = doc;
        if (d == null || bmp == null || pageno >= d.GetPageCount()) {
            return false;
        }
        bmp.eraseColor(PAGE_COLOR);
        return true;
    }

    /** Reads the page's text, for the Objs* members. */
    public void ObjsStart() {
        Document d = doc;
        chars = d != null ? d.pageText(pageno) : null;
    }

    /** Number of characters of the page's text; 0 before ObjsStart. */
    public int ObjsGetCharCount() {
        return chars == null ? 0 : chars.text.length();
    }

    /** The characters from index from up to (not including) index to. */
    public String ObjsGetString(int from, int to) {
        if (chars == null) {
            return null;
        }
        int start = Math.max(0, from);
        int end = Math.min(to, chars.text.length());
        return start >= end ? "" : chars.text.substring(start, end);
    }

    /** The box of character index as [left, bottom, right, top], in PDF units from the page's lower left corner. */
    public void ObjsGetCharRect(int index, float[] rect) {
        if (chars == null || index < 0 || index >= chars.boxes.size() || rect == null || rect.length < 4) {
            return;
        }
        System.arraycopy(chars.boxes.get(index), 0, rect, 0, 4);
    }

    public void Close() {
        doc = null;
        chars = null;
    }
}
