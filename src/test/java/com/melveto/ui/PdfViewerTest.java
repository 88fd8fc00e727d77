package com.melveto.ui;

import static com.melveto.ui.PdfTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.melveto.digitallibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Open and read a PDF from the shelf. */
@RunWith(RobolectricTestRunner.class)
public class PdfViewerTest {
    @Test
    public void readsThePdfFromTheShelf() throws Exception {
        addBook("pdf1", "Fruit pages", "L");
        addBook("pdf2", "Other pages", "L");
        Activity shelf = startShelf();
        Activity viewer = openFromShelf(shelf, "Fruit pages");
        assertEquals(PdfViewerActivityGL.class, viewer.getClass());
        assertEquals(0, shownPage(viewer));
        // the first open shows the page-turn guide; a tap on it closes it
        View guide = viewer.findViewById(R.id.booknavi_ltr);
        assertEquals(View.VISIBLE, guide.getVisibility());
        guide.performClick();

        // zoom: a double tap enlarges the page, a drag then pans instead of turning; two more
        // double taps go to the largest size and back to the whole page
        float whole = scale(viewer);
        doubleTap(viewer);
        assertTrue(scale(viewer) > whole * 1.1f);
        drag(viewer, -0.3f, 0);
        assertEquals(0, shownPage(viewer));
        doubleTap(viewer);
        doubleTap(viewer);
        assertEquals(whole, scale(viewer), 0.001f);

        tap(viewer, 0.95f, 0.5f);
        assertEquals(1, shownPage(viewer));
        tap(viewer, 0.05f, 0.5f);
        assertEquals(0, shownPage(viewer));
        drag(viewer, -0.3f, 0);
        assertEquals(1, shownPage(viewer));
        drag(viewer, 0.3f, 0);
        assertEquals(0, shownPage(viewer));
        key(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
        key(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(2, shownPage(viewer));
        key(viewer, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(1, shownPage(viewer));

        // the menu (tap in the middle) shows the file's page count and the current page
        tap(viewer, 0.5f, 0.5f);
        Activity menu = follow(viewer);
        assertEquals("2/5(40%)", ((TextView) menu.findViewById(R.id.progressRatio)).getText().toString());
        menu.onBackPressed();

        tap(viewer, 0.95f, 0.5f);
        tap(viewer, 0.95f, 0.5f);
        assertEquals(3, shownPage(viewer));
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());

        // another book in between, then the first one opens again at the saved page
        Activity other = openFromShelf(shelf, "Other pages");
        assertEquals(0, shownPage(other));
        other.onBackPressed();
        viewer = openFromShelf(shelf, "Fruit pages");
        assertEquals(3, shownPage(viewer));
        assertEquals(View.GONE, viewer.findViewById(R.id.booknavi_ltr).getVisibility());
    }
}
