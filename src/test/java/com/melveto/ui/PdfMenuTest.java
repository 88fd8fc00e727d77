/*
 * Walks one book through the PDF viewer's menu in a single test: the thumbnail slider, the table
 * of contents, bookmarks and search. Each menu(viewer) call taps the page centre to open a fresh
 * menu screen, and follow builds the screen that a menu button starts. After each jump the test
 * calls settle and then shownPage, which also checks that the shown bitmap has that page's
 * proportions. The book is the five-page PDF that PdfTestSupport writes, with a text on each page
 * and an outline of three chapters and one section.
 */
package com.melveto.ui;

import static com.melveto.ui.PdfTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melveto.digitallibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The PDF menu: thumbnail slider, table of contents, bookmarks, search. */
@RunWith(RobolectricTestRunner.class)
public class PdfMenuTest {
    @Test
    public void menuMovesMarksAndFinds() throws Exception {
        addBook("pdf1", "Fruit pages", "L");
        Activity viewer = openFromShelf(startShelf(), "Fruit pages");
        // Clicks the left-to-right guide away before any tap reaches the page.
        viewer.findViewById(R.id.booknavi_ltr).performClick();

        // the slider shows the thumbnail of the page it is dragged to and moves there
        Activity menu = menu(viewer);
        assertEquals(PdfMenuActivityGL.class, menu.getClass());
        SeekBar slider = menu.findViewById(R.id.progressBar);
        // Five pages give a maximum of 5, so progress p stands for page p counted from 1, index p
        // - 1.
        assertEquals(5, slider.getMax());
        // Dragging to progress 4 shows page 4 of 5, index 3, so the thumbnail has the aspect of
        // SIZES[3], 595 by 842, and tocPage reads 4/5.
        slide(slider, 0, 4);
        ImageView thumbnail = menu.findViewById(R.id.thumbnail);
        assertTrue(thumbnail.isShown());
        assertEquals((float) SIZES[3][0] / SIZES[3][1], thumbAspect(thumbnail), 0.02f);
        assertEquals("4/5", ((TextView) menu.findViewById(R.id.tocPage)).getText().toString());
        // Lifting the finger at progress 4 moves the viewer to index 3.
        release(slider, 4);
        settle();
        assertEquals(3, shownPage(viewer));

        // the table of contents lists the outline and jumps to an entry's page
        menu = menu(viewer);
        menu.findViewById(R.id.tocBtn).performClick();
        Activity toc = follow(menu);
        ListView entries = toc.findViewById(R.id.tocList);
        // Section 2.1 is nested under Chapter 2, which shows as two leading spaces.
        assertEquals(List.of("Chapter 1", "Chapter 2", "  Section 2.1", "Chapter 3"), texts(entries, androidx.media.R.id.text));
        // Row 1 is Chapter 2, whose outline destination is page index 2.
        entries.performItemClick(null, 1, 1);
        settle();
        assertEquals(2, shownPage(viewer));

        // a bookmark is added from the menu, shown on the page, listed, and removed from the page
        assertEquals(View.INVISIBLE, bookmark(viewer).getVisibility());
        menu = menu(viewer);
        menu.findViewById(R.id.bookmarkBtn).performClick();
        // The menu finishes after adding the bookmark, and returnTo hands its result to the
        // viewer, which then shows the marker.
        returnTo(menu, viewer);
        assertEquals(View.VISIBLE, bookmark(viewer).getVisibility());
        menu = menu(viewer);
        menu.findViewById(R.id.scrapBtn).performClick();
        Activity scraps = follow(menu);
        // The single bookmark is on page 3 of 5, listed as 3/5 (60%).
        assertEquals(List.of("3/5 (60%)"), texts(scraps.findViewById(R.id.scrapList), R.id.page));
        scraps.finish();
        // Tapping the marker on the page removes the bookmark, so the list then shows its empty
        // view.
        bookmark(viewer).performClick();
        assertEquals(View.INVISIBLE, bookmark(viewer).getVisibility());
        menu = menu(viewer);
        menu.findViewById(R.id.scrapBtn).performClick();
        scraps = follow(menu);
        assertEquals(View.VISIBLE, scraps.findViewById(R.id.empty).getVisibility());
        scraps.finish();

        // search finds a word of the page text and shows its page
        menu = menu(viewer);
        // Search is visible because this book's pages carry text.
        View searchBtn = menu.findViewById(R.id.searchBtn);
        assertEquals(View.VISIBLE, searchBtn.getVisibility());
        searchBtn.performClick();
        Activity search = follow(menu);
        ((EditText) search.findViewById(R.id.queryEdt)).setText("cherries");
        search.findViewById(R.id.queryBtn).performClick();
        settle();
        ListView results = search.findViewById(R.id.searchList);
        // cherries is on page index 3, listed from 1 as 4; choosing the result moves the viewer to
        // index 3.
        assertEquals(List.of("4"), texts(results, R.id.page));
        results.performItemClick(null, 0, 0);
        settle();
        assertEquals(3, shownPage(viewer));
    }

    /**
     * The large bookmark marker is found in the page image's parent view, not in the image.
     */
    private static View bookmark(Activity viewer) {
        return ((View) pageImage(viewer).getParent()).findViewById(R.id.bookmarkBig);
    }

    /** The texts of the view with id in each row of the list. */
    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = list.getAdapter().getView(i, null, list).findViewById(id);
            assertNotNull(text);
            texts.add(text.getText().toString());
        }
        return texts;
    }
}
