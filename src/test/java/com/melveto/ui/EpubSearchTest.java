/*
 * Exercises in-book search from the reader's menu and the look-ups offered for a selected word.
 * Search screens are built from the intents that the viewer or menu started, a query is typed and
 * submitted, and hits are read from the result list's adapter and row views. Choosing a hit sends
 * the screen back to the single-task viewer, whose document is then checked to be standing on that
 * hit. The look-up test only inspects the view intents each button starts.
 */
package com.melveto.ui;

import static com.melveto.ui.EpubScrapSupport.C1;
import static com.melveto.ui.EpubScrapSupport.backToViewer;
import static com.melveto.ui.EpubScrapSupport.next;
import static com.melveto.ui.EpubScrapSupport.offsetOf;
import static com.melveto.ui.EpubScrapSupport.openMenu;
import static com.melveto.ui.EpubScrapSupport.select;
import static com.melveto.ui.ReaderTestSupport.document;
import static com.melveto.ui.ReaderTestSupport.importFolder;
import static com.melveto.ui.ReaderTestSupport.importThroughFileList;
import static com.melveto.ui.ReaderTestSupport.openFromShelf;
import static com.melveto.ui.ReaderTestSupport.settle;
import static com.melveto.ui.ReaderTestSupport.shelf;
import static com.melveto.ui.ReaderTestSupport.writeEpub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melveto.digitallibrary.R;
import com.melveto.epubreader.SearchResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Search in the book from the reader's menu, and the dictionary look-ups of a selection. */
@RunWith(RobolectricTestRunner.class)
public class EpubSearchTest {

    /**
     * Types the query and clicks search, then settles so the adapter holds the new hits before the
     * list is returned; the same list view is returned for every query.
     */
    private static ListView search(SearchActivity screen, String query) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.queryEdt)).setText(query);
        screen.findViewById(R.id.queryBtn).performClick();
        settle();
        return screen.findViewById(R.id.searchList);
    }

    @Test
    public void searchListsEachHitWithItsQuotationAndPageAndMovesTheReaderToOne() throws Exception {
        importThroughFileList(writeEpub(importFolder(), "sample.epub", "Sample Book"));
        ActivityController<Epub30ViewerActivity> controller = openFromShelf(shelf(), "Sample Book");
        Epub30ViewerActivity viewer = controller.get();

        EpubMenuActivity menu = openMenu(viewer);
        menu.findViewById(R.id.searchBtn).performClick();
        SearchActivity screen = next(menu, SearchActivity.class);

        // "Paragraph 11" ends the filler: once in chapters one and three, twice in chapter two
        ListView list = search(screen, "Paragraph 11");
        // Four hits in book order, as the filler comment above counts them: one in c1, two in c2,
        // one in c3.
        assertEquals(4, list.getAdapter().getCount());
        String[] contents = {C1, "Text/c2.xhtml", "Text/c2.xhtml", "Text/c3.xhtml"};
        int lastPage = 0;
        for (int i = 0; i < 4; i++) {
            SearchResult hit = (SearchResult) list.getAdapter().getItem(i);
            assertEquals(contents[i], hit.getFileName());
            View row = list.getAdapter().getView(i, null, list);
            String quotation = ((TextView) row.findViewById(R.id.qutation)).getText().toString();
            // All four hits quote the same filler passage, so each quotation starts with the same
            // text.
            assertTrue(quotation, quotation.startsWith("raps.\nParagraph 11 of plain words"));
            int page = Integer.parseInt(((TextView) row.findViewById(R.id.page)).getText().toString());
            // Page numbers must rise strictly, so the two c2 hits must also fall on different
            // pages.
            assertTrue("pages follow the book: " + page + " after " + lastPage, page > lastPage);
            lastPage = page;
        }
        // The empty-result notice stays hidden while there are hits and shows only for a query
        // with none, such as "zebra".
        assertEquals(View.GONE, screen.findViewById(R.id.emptySearch).getVisibility());

        list = search(screen, "zebra");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptySearch).getVisibility());

        // Searching again restores the four hits before one is chosen.
        list = search(screen, "Paragraph 11");
        // Item 3 is the hit in c3.xhtml, matching the last entry of contents.
        SearchResult third = (SearchResult) list.getAdapter().getItem(3);
        shadowOf(list).performItemClick(3);
        backToViewer(screen, controller);
        // The viewer now shows c3, and the hit's object count lies within the range of objects on
        // the shown page.
        assertEquals("Text/c3.xhtml", document().getContentName());
        assertTrue(document().getObjectIndex() <= third.getObjectCount() && third.getObjectCount() < document().getObjectCount());
        // The page the hit lists is one more than the viewer's page index.
        assertEquals(third.getPageNum(), document().getTotalPageNum() + 1);
    }

    @Test
    public void dictionaryLookUpsOfASelectionOpenTheirPages() throws Exception {
        importThroughFileList(writeEpub(importFolder(), "sample.epub", "Sample Book"));
        Epub30ViewerActivity viewer = openFromShelf(shelf(), "Sample Book").get();

        long word = offsetOf(C1, "plain");
        select(viewer, C1, word, word + "plain".length());
        viewer.findViewById(R.id.scrap_menu1).findViewById(R.id.searchBtn).performClick();
        // peek leaves the intent queued, so next() below can still take it and build the search
        // screen from it.
        assertEquals("plain", shadowOf(viewer).peekNextStartedActivity().getStringExtra("query"));
        SearchActivity screen = next(viewer, SearchActivity.class);
        assertEquals("plain", ((EditText) screen.findViewById(R.id.queryEdt)).getText().toString());

        // buttons and pages are parallel: each button must start a view intent for the page at the
        // same index, with the selected word in it.
        int[] buttons = {R.id.koreanDicBtn, R.id.englishDicBtn, R.id.encyclopediaBtn};
        String[] pages = {"http://m.krdic.naver.com/search/all/0/plain/?format=HTML&isMobile=true",
                "http://m.endic.naver.com/search.nhn?searchOption=all&query=plain",
                "http://ko.m.wikipedia.org/wiki/plain"};
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            Intent look = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, look.getAction());
            assertEquals(pages[i], look.getDataString());
        }
    }
}
