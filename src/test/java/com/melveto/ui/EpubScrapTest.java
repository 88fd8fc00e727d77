/*
 * Runs the whole scrap cycle on chapter one of a generated book: highlights made from the
 * selection menu, a recolour through each pen, a refused duplicate, a drag highlight, a memo and a
 * delete. Stored results are checked as readinfo rows, and drawn results by sampling the page
 * pixel under a character. The book is then closed and reopened to show that the marks are drawn
 * again from storage. Word offsets come from the document's own text, so each touch lands on the
 * character being marked.
 */
package com.melveto.ui;

import static com.melveto.ui.EpubScrapSupport.C1;
import static com.melveto.ui.EpubScrapSupport.at;
import static com.melveto.ui.EpubScrapSupport.longPress;
import static com.melveto.ui.EpubScrapSupport.offsetOf;
import static com.melveto.ui.EpubScrapSupport.rows;
import static com.melveto.ui.EpubScrapSupport.select;
import static com.melveto.ui.ReaderTestSupport.document;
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

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.ViewerEnvironment;
import com.melveto.digitallibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Highlights, underline, memo and delete from the selection menu; kept in readinfo and drawn again. */
@RunWith(RobolectricTestRunner.class)
public class EpubScrapTest {
    /**
     * PENS and PEN_BUTTONS are parallel: the colour panel button at index i picks the pen at index
     * i, and the last entry is the underline.
     */
    private static final int[] PENS = {ViewerEnvironment.HIGHLIGHT_COLOR_YELLOW, ViewerEnvironment.HIGHLIGHT_COLOR_RED,
            ViewerEnvironment.HIGHLIGHT_COLOR_GREEN, ViewerEnvironment.HIGHLIGHT_COLOR_BLUE, ViewerEnvironment.HIGHLIGHT_COLOR_UNDERLINE};
    private static final int[] PEN_BUTTONS = {R.id.color1, R.id.color2, R.id.color3, R.id.color4, R.id.color5};
    /**
     * There are six words but five pens: the loop highlights the first five, and "until" is kept
     * for the drag highlight.
     */
    private static final String[] WORDS = {"plain", "words", "fill", "page", "after", "until"};

    /**
     * Leaves through the back key, then runs the lifecycle through to destroy, so the viewer's own
     * close path runs before the book is opened again.
     */
    private static void close(ActivityController<Epub30ViewerActivity> viewer) throws InterruptedException {
        viewer.get().onBackPressed();
        viewer.pause().stop().destroy();
        settle();
    }

    /** The colour the page shows in the lower half of a character's cell (where marks are painted). */
    private static int markColour(long offset) {
        // The bitmap spans from the origin to the view rect's right and bottom, so a cell's
        // coordinates plus the view's offsets still land inside it.
        Rect view = document().getViewRect();
        Bitmap page = Bitmap.createBitmap(view.right, view.bottom, Bitmap.Config.ARGB_8888);
        document().captureView(page);
        Rect cell = document().getObjectRect(C1, offset);
        // Samples the bottom pixel row of the cell at its centre column, where both a highlight
        // fill and an underline show.
        return page.getPixel(view.left + cell.centerX(), view.top + cell.bottom - 1);
    }

    @Test
    public void selectionMenuHighlightsInEachPenUnderlinesAddsAMemoAndDeletes() throws Exception {
        importThroughFileList(writeEpub(importFolder(), "sample.epub", "Sample Book"));
        BookShelfActivity shelf = shelf();
        ActivityController<Epub30ViewerActivity> controller = openFromShelf(shelf, "Sample Book");
        Epub30ViewerActivity viewer = controller.get();
        // base is the start of the first paragraph; every marked word must lie after it so that
        // base + 1 and base + 10 stay outside the highlighted words.
        long base = offsetOf(C1, "Paragraph 0 of plain words that fill the page line after line until");
        long[] word = new long[WORDS.length];
        for (int i = 0; i < WORDS.length; i++) {
            word[i] = offsetOf(C1, WORDS[i]);
            assertTrue(word[i] > base);
        }

        // Each word is highlighted from the selection menu, then tapped and given the next pen.
        for (int i = 0; i < PENS.length; i++) {
            select(viewer, C1, word[i], word[i] + WORDS[i].length());
            viewer.findViewById(R.id.scrap_menu1).findViewById(R.id.highlighterPenBtn).performClick();
            settle();
            List<Object[]> highlights = rows(2);
            assertEquals(i + 1, highlights.size());
            assertEquals(WORDS[i], highlights.get(i)[3]);
            // Each pass sets the pen to PENS[i], so the next new highlight starts in the previous
            // pass's pen. For example, at i = 2 the new row's colour is PENS[1], red, while the
            // first pass takes whatever pen the preference held.
            assertEquals("a new highlight takes the last pen", i == 0 ? BookPlayer.getInstance().getPreference().getHighlighterPenColor() : PENS[i - 1], highlights.get(i)[2]);

            // Tapping inside a saved highlight opens the second menu for that mark instead of
            // starting a new selection.
            Point p = at(C1, word[i] + 1);
            tap(viewer, p.x, p.y);
            assertEquals(View.VISIBLE, viewer.findViewById(R.id.scrap_menu2).getVisibility());
            viewer.findViewById(R.id.scrap_menu2).findViewById(R.id.highlighterPenBtn).performClick();
            assertEquals(View.VISIBLE, viewer.findViewById(R.id.scrap_color).getVisibility());
            viewer.findViewById(PEN_BUTTONS[i]).performClick();
            settle();
            // get(i) is the row just made, because rows(2) orders by id and the loop removes no
            // row.
            assertEquals(PENS[i], rows(2).get(i)[2]);
            assertEquals(PENS[i], BookPlayer.getInstance().getPreference().getHighlighterPenColor());
        }
        // the same range again is a duplicate: a message, no row
        select(viewer, C1, word[1], word[1] + WORDS[1].length());
        viewer.findViewById(R.id.scrap_menu1).findViewById(R.id.highlighterPenBtn).performClick();
        assertEquals(viewer.getString(R.string.duplicate_scrap), ShadowToast.getTextOfLatestToast());
        assertEquals(PENS.length, rows(2).size());

        // A long press dragged over a word highlights it at once, with the last pen (underline).
        long last = word[5];
        Point from = at(C1, last);
        Point to = at(C1, last + WORDS[5].length() - 1);
        longPress(viewer, from);
        touch(viewer, MotionEvent.ACTION_MOVE, to.x, to.y);
        touch(viewer, MotionEvent.ACTION_UP, to.x, to.y);
        settle();
        // Index PENS.length, which is 5, is the sixth highlight, since the duplicate added none.
        Object[] dragged = rows(2).get(PENS.length);
        assertEquals(WORDS[5], dragged[3]);
        assertEquals(ViewerEnvironment.HIGHLIGHT_COLOR_UNDERLINE, dragged[2]);

        // A memo on "Paragraph"
        select(viewer, C1, base, base + "Paragraph".length());
        viewer.findViewById(R.id.scrap_menu1).findViewById(R.id.memoBtn).performClick();
        Intent memoIntent = shadowOf(viewer).getNextStartedActivity();
        assertEquals(MemoActivity.class.getName(), memoIntent.getComponent().getClassName());
        MemoActivity memo = Robolectric.buildActivity(MemoActivity.class, memoIntent).setup().get();
        ((EditText) memo.findViewById(R.id.editText)).setText("a note on the first paragraph");
        memo.findViewById(R.id.editBtn).performClick();
        assertTrue(memo.isFinishing());
        // The viewer sees the memo only when its result is delivered, so the memo row and the
        // saved toast are checked after this line.
        shadowOf(viewer).receiveResult(memoIntent, shadowOf(memo).getResultCode(), null);
        settle();
        List<Object[]> memos = rows(3);
        assertEquals(1, memos.size());
        assertEquals("Paragraph", memos.get(0)[3]);
        assertEquals("a note on the first paragraph", memos.get(0)[4]);
        assertEquals(viewer.getString(R.string.save_memo), ShadowToast.getTextOfLatestToast());

        // The first highlight is tapped and deleted.
        Point first = at(C1, word[0] + 1);
        tap(viewer, first.x, first.y);
        viewer.findViewById(R.id.scrap_menu2).findViewById(R.id.deleteBtn).performClick();
        settle();
        List<Object[]> highlights = rows(2);
        // The count is back to five: five loop highlights plus the drag highlight, minus the
        // deleted first one.
        assertEquals(PENS.length, highlights.size());
        for (Object[] row : highlights) {
            assertFalse(WORDS[0].equals(row[3]));
        }
        // base + 10 is the "0" after "Paragraph", just past the memo's nine characters, so it
        // shows the unmarked page colour that the deleted word must now match.
        assertEquals("the deleted highlight is gone from the page", markColour(word[0] + 1), markColour(base + 10));

        // Reopened, the book draws its highlights again from readinfo.
        close(controller);
        openFromShelf(shelf, "Sample Book");
        for (int i = 1; i < PENS.length; i++) {
            // OR with 0xff000000 sets full alpha to compare with the opaque captured pixel; word 0
            // is skipped because it was deleted.
            assertEquals(WORDS[i], PENS[i] | 0xff000000, markColour(word[i] + 1));
        }
        assertEquals("the memo's highlight", ViewerEnvironment.HIGHLIGHT_COLOR_YELLOW | 0xff000000, markColour(base + 1));
        assertEquals("no mark over the deleted word", markColour(base + 10), markColour(word[0] + 1));
    }
}
