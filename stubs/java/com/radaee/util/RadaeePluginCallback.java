/*
 * Stand-in for the Radaee PDF SDK's com.radaee.util.RadaeePluginCallback (renderer, not served by
 * any registry): the one place where the reader's events go to the app's PDFReaderListener. The
 * viewer showing the pages reports each event through the method of the same name, which calls the
 * listener set last (if any) on the calling thread.
 */
package com.radaee.util;

import com.radaee.pdf.Page;

public class RadaeePluginCallback {
    private static final RadaeePluginCallback instance = new RadaeePluginCallback();

    private volatile PDFReaderListener listener;

    public interface PDFReaderListener {
        void onDoubleTapped(int npage, float x, float y);

        void onLongPressed(int npage, float x, float y);

        void onAnnotTapped(Page.Annotation annot);

        void onBlankTapped(int npage);

        void willShowReader();

        void didShowReader();

        void willCloseReader();

        void didCloseReader();

        void didChangePage(int newPageNo);

        void didSearchTerm(String key, boolean reset);
    }

    private RadaeePluginCallback() {
    }

    public static RadaeePluginCallback getInstance() {
        return instance;
    }

    public void setListener(PDFReaderListener listener) {
        this.listener = listener;
    }

    public void onDoubleTapped(int npage, float x, float y) {
        PDFReaderListener l = listener;
        if (l != null) l.onDoubleTapped(npage, x, y);
    }

    public void onLongPressed(int npage, float x, float y) {
        PDFReaderListener l = listener;
        if (l != null) l.onLongPressed(npage, x, y);
    }

    public void onAnnotTapped(Page.Annotation annot) {
        PDFReaderListener l = listener;
        if (l != null) l.onAnnotTapped(annot);
    }

    public void onBlankTapped(int npage) {
        PDFReaderListener l = listener;
        if (l != null) l.onBlankTapped(npage);
    }

    public void willShowReader() {
        PDFReaderListener l = listener;
        if (l != null) l.willShowReader();
    }

    public void didShowReader() {
        PDFReaderListener l = listener;
        if (l != null) l.didShowReader();
    }

    public void willCloseReader() {
        PDFReaderListener l = listener;
        if (l != null) l.willCloseReader();
    }

    public void didCloseReader() {
        PDFReaderListener l = listener;
        if (l != null) l.didCloseReader();
    }

    public void didChangePage(int newPageNo) {
        PDFReaderListener l = listener;
        if (l != null) l.didChangePage(newPageNo);
    }

    public void didSearchTerm(String key, boolean reset) {
        PDFReaderListener l = listener;
        if (l != null) l.didSearchTerm(key, reset);
    }
}
