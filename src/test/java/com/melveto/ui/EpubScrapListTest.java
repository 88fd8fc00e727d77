/*
 * Covers bookmarks and the scrap list. A bookmark added from the menu is drawn as a mark on its
 * page and stored as a row; tapping the mark removes it, and this still works after the text is
 * laid out again in a larger font. The second test adds a bookmark, two highlights and a memo. It
 * then works ScrapActivity through its tabs, page sort, colour change, edit-mode delete, popup
 * delete and a jump back to the reader. The controller and viewer fields are set by open and used
 * by the helpers. As the assertions show, rows(1) returns the stored bookmark rows and rows(2) the
 * highlight rows, as arrays indexed by position, with the mark text at index 3.
 */
package com.melveto.ui;

import static com.melveto.ui.EpubScrapSupport.C1;
import static com.melveto.ui.EpubScrapSupport.backToViewer;
import static com.melveto.ui.EpubScrapSupport.next;
import static com.melveto.ui.EpubScrapSupport.offsetOf;
import static com.melveto.ui.EpubScrapSupport.openMenu;
import static com.melveto.ui.EpubScrapSupport.rows;
import static com.melveto.ui.EpubScrapSupport.select;
import static com.melveto.ui.ReaderTestSupport.document;
import static com.melveto.ui.ReaderTestSupport.importFolder;
import static com.melveto.ui.ReaderTestSupport.importThroughFileList;
import static com.melveto.ui.ReaderTestSupport.openFromShelf;
import static com.melveto.ui.ReaderTestSupport.settle;
import static com.melveto.ui.ReaderTestSupport.shelf;
import static com.melveto.ui.ReaderTestSupport.tap;
import static com.melveto.ui.ReaderTestSupport.writeEpub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.melveto.bookplayer.ViewerEnvironment;
import com.melveto.digitallibrary.R;
import com.melveto.mylibrary.dto.ReadInfoDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Bookmarks from the menu and their mark; the scrap list (tabs, sort, colour, delete, jump). */
@RunWith(RobolectricTestRunner.class)
public class EpubScrapListTest {
    /**
     * Set by open before a test body uses addBookmark or mark.
     */
    private ActivityController<Epub30ViewerActivity> controller;
    private Epub30ViewerActivity viewer;

    private void open() throws Exception {
        importThroughFileList(writeEpub(importFolder(), "sample.epub", "Sample Book"));
        controller = openFromShelf(shelf(), "Sample Book");
        viewer = controller.get();
    }

    /** The menu's bookmark button; the viewer gets the menu's result and draws the mark. */
    private void addBookmark() throws InterruptedException {
        // openMenu here comes from EpubScrapSupport and takes the viewer directly.
        EpubMenuActivity menu = openMenu(viewer);
        menu.findViewById(R.id.bookmarkBtn).performClick();
        assertTrue(menu.isFinishing());
        // The result is passed against a fresh intent naming EpubMenuActivity, and settle then
        // lets the viewer draw the mark.
        shadowOf(viewer).receiveResult(new Intent(viewer, EpubMenuActivity.class), shadowOf(menu).getResultCode(), null);
        settle();
    }

    /** The bookmark mark of the page shown. */
    private View mark() {
        // Every child of the paged view is searched, and the last bookmarkBig found is kept, so a
        // later child wins; the result is null if no child has one.
        android.view.ViewGroup pages = viewer.findViewById(R.id.pageView);
        View mark = null;
        for (int i = 0; i < pages.getChildCount(); i++) {
            View found = pages.getChildAt(i).findViewById(R.id.bookmarkBig);
            mark = found != null ? found : mark;
        }
        return mark;
    }

    private static ReadInfoDTO item(ListView list, int i) {
        return (ReadInfoDTO) list.getAdapter().getItem(i);
    }

    @Test
    public void bookmarkFromTheMenuIsDrawnAndRemovedByTappingItsMark() throws Exception {
        open();
        int right = viewer.getWindow().getDecorView().getWidth() - 10;
        // One forward tap puts the reader on the second page, so the bookmark is not at the book's
        // start.
        tap(viewer, right, 200);
        long pageStart = document().getObjectIndex();
        addBookmark();
        assertEquals(View.VISIBLE, mark().getVisibility());
        // The stored row keeps the page's start position at index 0, the object count at 1, and
        // the text from that start through 60 positions later at 3.
        assertEquals(1, rows(1).size());
        assertEquals(pageStart, rows(1).get(0)[0]);
        assertEquals(document().getObjectCount(), rows(1).get(0)[1]);
        assertEquals(document().selectionText(C1, pageStart, pageStart + 60), rows(1).get(0)[3]);

        // Tapping the mark both hides it and deletes its stored row.
        mark().performClick();
        assertEquals(View.INVISIBLE, mark().getVisibility());
        assertEquals(0, rows(1).size());

        // Laid out again in a larger font, the page holding the bookmark starts elsewhere; its
        // mark is still shown, and a tap on it removes it.
        addBookmark();
        // The viewer settings are opened through the menu result, the same way as the bookmark
        // above.
        EpubMenuActivity menu = openMenu(viewer);
        menu.findViewById(R.id.viewerSettingBtn).performClick();
        shadowOf(viewer).receiveResult(new Intent(viewer, EpubMenuActivity.class), shadowOf(menu).getResultCode(), null);
        EpubViewerSettingActivity settings = next(viewer, EpubViewerSettingActivity.class);
        // One step up in font size makes the book lay out again.
        settings.findViewById(R.id.fontSizeLargerBtn).performClick();
        settle();
        // Settings finishes, and a result code 0 against a fresh intent returns control to the
        // viewer for the new layout.
        settings.finish();
        shadowOf(viewer).receiveResult(new Intent(viewer, EpubViewerSettingActivity.class), 0, null);
        settle();
        // The page now starts at a different position from the stored bookmark, yet the mark still
        // shows and removes the row, so the mark does not depend on the page's exact start.
        assertNotEquals("the page starts elsewhere", pageStart, document().getObjectIndex());
        assertEquals(View.VISIBLE, mark().getVisibility());
        mark().performClick();
        assertEquals(0, rows(1).size());
    }

    @Test
    public void scrapListFiltersSortsChangesColourDeletesAndJumps() throws Exception {
        open();
        int right = viewer.getWindow().getDecorView().getWidth() - 10;
        tap(viewer, right, 200);
        // The bookmark goes on the second page, and the highlights and memo below go on the first.
        long bookmarkAt = document().getObjectIndex();
        addBookmark();
        tap(viewer, 10, 200);
        assertEquals(0, document().getTotalPageNum());
        // base is the start of "Paragraph 0 of plain words" in chapter one, and the other offsets
        // come from the same text.
        long base = offsetOf(C1, "Paragraph 0 of plain words");
        // Each word is selected by its offset range and highlighted with the pen button in the
        // selection menu.
        for (String word : new String[]{"words", "plain"}) {
            long at = offsetOf(C1, word);
            select(viewer, C1, at, at + word.length());
            viewer.findViewById(R.id.scrap_menu1).findViewById(R.id.highlighterPenBtn).performClick();
            settle();
        }
        // The memo is made on the word "Paragraph" at base.
        select(viewer, C1, base, base + "Paragraph".length());
        viewer.findViewById(R.id.scrap_menu1).findViewById(R.id.memoBtn).performClick();
        Intent memoIntent = shadowOf(viewer).getNextStartedActivity();
        MemoActivity memo = Robolectric.buildActivity(MemoActivity.class, memoIntent).setup().get();
        ((android.widget.EditText) memo.findViewById(R.id.editText)).setText("memo text");
        memo.findViewById(R.id.editBtn).performClick();
        // The memo's result is passed back against the intent that started MemoActivity.
        shadowOf(viewer).receiveResult(memoIntent, shadowOf(memo).getResultCode(), null);
        settle();

        EpubMenuActivity menu = openMenu(viewer);
        menu.findViewById(R.id.scrapBtn).performClick();
        ScrapActivity scraps = next(menu, ScrapActivity.class);
        ListView list = scraps.findViewById(R.id.scrapList);
        // The four items are the bookmark, the two highlights and the memo.
        assertEquals(4, list.getAdapter().getCount());
        // The pen tab counts 3, the two highlights plus the memo, while the memo tab counts only
        // the memo.
        int[][] tabs = {{R.id.bookmarkBtn, 1}, {R.id.highlighterPenBtn, 3}, {R.id.memoBtn, 1}, {R.id.allBtn, 4}};
        for (int[] tab : tabs) {
            scraps.findViewById(tab[0]).performClick();
            assertEquals(tab[1], list.getAdapter().getCount());
        }

        // by page: the memo, "plain", "words" on the first page, the bookmark on the second
        ((Spinner) scraps.findViewById(R.id.scrapSort)).setSelection(ScrapActivity.SCRAP_SORT_PAGE);
        settle();
        // Sorting by page puts the first-page items before the page-2 bookmark, in the order they
        // appear in "Paragraph 0 of plain words".
        String[] byPage = {"Paragraph", "plain", "words", null};
        for (int i = 0; i < 4; i++) {
            // The bookmark's text is not compared; only its type and page number are checked
            // below.
            if (byPage[i] != null) {
                assertEquals(byPage[i], item(list, i).getMark_string());
            }
        }
        assertEquals(1, item(list, 3).getInfo_type());
        // Page numbers are one-based: the first page is 1, and the bookmark row's page text starts
        // with "2/".
        assertEquals(1, item(list, 0).getPage_num());
        assertEquals(2, item(list, 3).getPage_num());
        assertTrue(((android.widget.TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.page)).getText().toString().startsWith("2/"));

        // "plain" gets the green pen through its row's menu
        list.getAdapter().getView(1, null, list).findViewById(R.id.popup).performClick();
        // In page order, item 1 is "plain"; its row's popup menu item with id 2 opens the colour
        // dialog.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(2));
        Intent colourIntent = shadowOf(scraps).getNextStartedActivity();
        assertEquals(ScrapColorDialogActivity.class.getName(), colourIntent.getComponent().getClassName());
        ScrapColorDialogActivity colours = Robolectric.buildActivity(ScrapColorDialogActivity.class, colourIntent).setup().get();
        colours.findViewById(R.id.scrapColorDialogGreen).performClick();
        assertTrue(colours.isFinishing());
        shadowOf(scraps).receiveResult(colourIntent, shadowOf(colours).getResultCode(), null);
        // Green is written both to the list item and to the stored highlight row, at index 2 of
        // rows(2).
        assertEquals(ViewerEnvironment.HIGHLIGHT_COLOR_GREEN, item(list, 1).getColor());
        for (Object[] row : rows(2)) {
            if ("plain".equals(row[3])) {
                assertEquals(ViewerEnvironment.HIGHLIGHT_COLOR_GREEN, row[2]);
            }
        }
        // The pen tab plus the green colour tab narrows the list to the one green highlight.
        scraps.findViewById(R.id.highlighterPenBtn).performClick();
        scraps.findViewById(R.id.scrapColorTabGreen).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("plain", item(list, 0).getMark_string());
        // The list returns to all items before the deletions.
        scraps.findViewById(R.id.allBtn).performClick();

        // edit mode: "words" checked and deleted
        scraps.findViewById(R.id.editBtn).performClick();
        // In edit mode a click checks item 2, "words", instead of opening it, and delete removes
        // it from both the list and storage.
        shadowOf(list).performItemClick(2);
        scraps.findViewById(R.id.deleteBtn).performClick();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(1, rows(2).size());
        assertEquals("plain", rows(2).get(0)[3]);
        // Pressing edit again leaves edit mode.
        scraps.findViewById(R.id.editBtn).performClick();

        // the memo, checked in edit mode and left checked, stays when "plain" is deleted through its row's menu
        scraps.findViewById(R.id.editBtn).performClick();
        // The memo is checked in edit mode, and edit mode is then left with it still checked.
        shadowOf(list).performItemClick(0);
        scraps.findViewById(R.id.editBtn).performClick();
        list.getAdapter().getView(1, null, list).findViewById(R.id.popup).performClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        // Popup item 1 deletes after a confirmation dialog. Only "plain" goes while the checked
        // memo stays, so the popup delete acts on its own row, not on the checked set.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Paragraph", item(list, 0).getMark_string());

        // a tap on the bookmark's row moves the reader to its page
        shadowOf(list).performItemClick(1);
        // Item 1 is now the bookmark; clicking it sends the reader back to its page through a new
        // intent.
        backToViewer(scraps, controller);
        // The reader lands on global page 1 at the bookmark's stored position, with the mark
        // shown.
        assertEquals(1, document().getTotalPageNum());
        assertEquals(bookmarkAt, document().getObjectIndex());
        assertEquals(View.VISIBLE, mark().getVisibility());
    }
}
