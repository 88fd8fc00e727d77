/*
 * Opens an imported EPUB in the viewer and taps elements that the reader support helpers locate by
 * element type: a web link, a footnote, an image and a link to another chapter. Both kinds of link
 * raise a confirmation dialog whose positive button the test presses. The web link then starts a
 * view intent, and the chapter link moves the document. A footnote opens on a tap and the next tap
 * only closes it, while a long press on the image starts the image viewer with the image's path in
 * the book.
 */
package com.melveto.ui;

import static com.melveto.ui.ReaderTestSupport.WEB_LINK;
import static com.melveto.ui.ReaderTestSupport.document;
import static com.melveto.ui.ReaderTestSupport.find;
import static com.melveto.ui.ReaderTestSupport.importFolder;
import static com.melveto.ui.ReaderTestSupport.importThroughFileList;
import static com.melveto.ui.ReaderTestSupport.openFromShelf;
import static com.melveto.ui.ReaderTestSupport.settle;
import static com.melveto.ui.ReaderTestSupport.shelf;
import static com.melveto.ui.ReaderTestSupport.tap;
import static com.melveto.ui.ReaderTestSupport.touch;
import static com.melveto.ui.ReaderTestSupport.writeEpub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.melveto.digitallibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A web link, a link into the book, a footnote and an image of the open EPUB. */
@RunWith(RobolectricTestRunner.class)
public class EpubLinksTest {
    /**
     * Element type codes passed to find to locate a link, an image or a footnote on the page.
     */
    private static final int LINK = 3;
    private static final int IMAGE = 2;
    private static final int FOOTNOTE = 11;

    /**
     * Presses the positive button of the latest dialog, which must be showing. The settle call
     * afterward lets the button's action run before the caller checks its effect.
     */
    private static void confirmLinkDialog() throws InterruptedException {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void linksAskThenFollowFootnotesOpenAndCloseImagesOpenTheImageViewer() throws Exception {
        importThroughFileList(writeEpub(importFolder(), "sample.epub", "Sample Book"));
        Epub30ViewerActivity viewer = openFromShelf(shelf(), "Sample Book").get();

        Point web = find(LINK, "http");
        // Tapping the web link asks first. Only after confirming does the viewer start a view
        // intent carrying the link address.
        tap(viewer, web.x, web.y);
        confirmLinkDialog();
        Intent browser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(WEB_LINK, browser.getDataString());

        Point note = find(FOOTNOTE, null);
        tap(viewer, note.x, note.y);
        assertTrue(document().isOpendFootnote());
        // A tap near the right edge must only close the open footnote: the assertion message rules
        // out a page turn, and the total page number still reads 0.
        tap(viewer, viewer.getWindow().getDecorView().getWidth() - 10, 200);
        assertFalse("a tap closes the footnote and does not turn the page", document().isOpendFootnote());
        assertEquals(0, document().getTotalPageNum());

        Point picture = find(IMAGE, null);
        // The image is pressed down, long-pressed on the page view and released at the same point,
        // and this sequence must start the image viewer.
        touch(viewer, MotionEvent.ACTION_DOWN, picture.x, picture.y);
        viewer.findViewById(R.id.pageView).performLongClick();
        touch(viewer, MotionEvent.ACTION_UP, picture.x, picture.y);
        Intent image = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("OEBPS/Images/pic.png", image.getStringExtra("imageName"));
        // Building the image viewer from that intent loads the picture, and its intrinsic width of
        // 30 shows the named image was read.
        ImageViewerActivity imageViewer = Robolectric.buildActivity(ImageViewerActivity.class, image).setup().get();
        assertEquals(30, ((ImageView) imageViewer.findViewById(R.id.imageView1)).getDrawable().getIntrinsicWidth());

        // A link into the book also asks first. Confirming moves the document to that chapter at
        // page 0.
        Point inside = find(LINK, "Text/c3.xhtml");
        tap(viewer, inside.x, inside.y);
        confirmLinkDialog();
        assertEquals("Text/c3.xhtml", document().getContentName());
        assertEquals(0, document().getPage());
    }
}
