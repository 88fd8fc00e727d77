/*
 * Drives the reader through Robolectric to check two scrap rules that sit on top of readinfo
 * storage. The first rule is which selections count as a duplicate scrap. The second is how the
 * scrap list orders its rows and remembers the chosen order. Each test imports the same generated
 * book, opens it from the shelf, and then works either through touches and the selection menu or
 * by inserting readinfo rows directly through the library manager. Results are read back from the
 * readinfo database by info type (2 for highlights, 3 for memos) or from the scrap list's adapter.
 */
package com.melveto.ui;

import static com.melveto.ui.EpubScrapSupport.C1;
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
import static com.melveto.ui.ReaderTestSupport.writeEpub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.Spinner;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.ViewerEnvironment;
import com.melveto.digitallibrary.R;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.ReadInfoDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The scrap rules that the viewer and the scrap list add to readinfo's queries (those are in
 * ReadInfoDAOTest): the duplicate check, the scrap list's sort orders.
 */
@RunWith(RobolectricTestRunner.class)
public class EpubScrapRulesTest {

    /**
     * Imports the generated book through the file list and returns the viewer opened from the
     * shelf, so document() reports this book for the helpers used below.
     */
    private Epub30ViewerActivity open() throws Exception {
        importThroughFileList(writeEpub(importFolder(), "sample.epub", "Sample Book"));
        return openFromShelf(shelf(), "Sample Book").get();
    }

    /**
     * Builds a highlight-style row tied to the book and split open in the viewer, so inserted rows
     * belong to the book the scrap list shows. start and end are character offsets within the
     * content href, and time is the mark time that the newest and oldest sorts compare.
     */
    private static ReadInfoDTO row(String content, long start, long end, String time, String text) {
        ReadInfoDTO row = new ReadInfoDTO();
        row.setBook_num(document().getBookNum());
        row.setSplit_num(document().getSplitNum());
        row.setFile_type(document().getFileType());
        row.setContent(content);
        row.setMark_position(start);
        row.setMark_position_end(end);
        row.setMark_time(time);
        row.setMark_string(text);
        row.setMark_progress("0");
        row.setColor(ViewerEnvironment.HIGHLIGHT_COLOR_YELLOW);
        return row;
    }

    /**
     * Reads mark strings in adapter order, which is the order the list shows after a sort.
     */
    private static List<String> marks(ListView list) {
        List<String> marks = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            marks.add(((ReadInfoDTO) list.getAdapter().getItem(i)).getMark_string());
        }
        return marks;
    }

    @Test
    public void onlyTheSameRangeIsADuplicateScrap() throws Exception {
        Epub30ViewerActivity viewer = open();
        // plain is the offset of the first "plain" in chapter one's text, so plain + 5 covers the
        // whole word.
        long plain = offsetOf(C1, "plain");
        select(viewer, C1, plain, plain + 5);
        viewer.findViewById(R.id.scrap_menu1).findViewById(R.id.highlighterPenBtn).performClick();
        settle();
        // an overlapping range is a scrap of its own
        select(viewer, C1, plain, plain + 4);
        viewer.findViewById(R.id.scrap_menu1).findViewById(R.id.highlighterPenBtn).performClick();
        settle();
        // Index 3 of a row is mark_string, so the second highlight stored only the four selected
        // characters as a row of its own, not merged into the first.
        assertEquals(2, rows(2).size());
        assertEquals("plai", rows(2).get(1)[3]);
        // a memo on a highlighted range is refused before the memo screen opens
        shadowOf(viewer).clearNextStartedActivities();
        select(viewer, C1, plain, plain + 5);
        viewer.findViewById(R.id.scrap_menu1).findViewById(R.id.memoBtn).performClick();
        assertEquals(viewer.getString(R.string.duplicate_scrap), ShadowToast.getTextOfLatestToast());
        // The null next activity proves the memo screen was never started, and the empty rows(3)
        // proves no memo row was written.
        assertNull(shadowOf(viewer).getNextStartedActivity());
        assertEquals(0, rows(3).size());
    }

    @Test
    public void scrapListSortsByNewestOldestAndPageAndKeepsTheChoice() throws Exception {
        Epub30ViewerActivity viewer = open();
        MyLibraryManager library = BookPlayer.getInstance().getMyLibraryManager();
        // Mark times are set so the insert order matches no sort order: by time the rows run c3,
        // c1, c2 early, c2 late, while by place they run c1, c2 at 30, c2 at 400, c3.
        library.insertHighlighterPen(row("Text/c2.xhtml", 30, 35, "2024-01-03 00:00:00", "c2 early"));
        library.insertHighlighterPen(row("Text/c3.xhtml", 5, 9, "2024-01-01 00:00:00", "c3"));
        library.insertHighlighterPen(row(C1, 50, 55, "2024-01-02 00:00:00", "c1"));
        // The bookmark goes through addBookmark, yet the expected lists below include it, so the
        // scrap list shows it among the highlights.
        library.addBookmark(row("Text/c2.xhtml", 400, 500, "2024-01-04 00:00:00", "c2 late"));

        ScrapActivity scraps = next(openMenuForScraps(viewer), ScrapActivity.class);
        ListView list = scraps.findViewById(R.id.scrapList);
        Spinner sort = scraps.findViewById(R.id.scrapSort);
        sort.setSelection(ScrapActivity.SCRAP_SORT_NEW);
        settle();
        // Newest first: c2 late has the latest mark time and c3 the earliest.
        assertEquals(List.of("c2 late", "c2 early", "c1", "c3"), marks(list));
        sort.setSelection(ScrapActivity.SCRAP_SORT_OLD);
        settle();
        assertEquals(List.of("c3", "c1", "c2 early", "c2 late"), marks(list));
        // Page order sorts by content first and by offset second, so c3 at offset 5 still comes
        // after c1 at offset 50.
        sort.setSelection(ScrapActivity.SCRAP_SORT_PAGE);
        settle();
        assertEquals(List.of("c1", "c2 early", "c2 late", "c3"), marks(list));

        // Finishing and reopening builds a new ScrapActivity; the asserts show the page order
        // chosen above is restored in the spinner and already applied to the list.
        scraps.finish();
        ScrapActivity again = next(openMenuForScraps(viewer), ScrapActivity.class);
        assertEquals(ScrapActivity.SCRAP_SORT_PAGE, ((Spinner) again.findViewById(R.id.scrapSort)).getSelectedItemPosition());
        assertEquals(List.of("c1", "c2 early", "c2 late", "c3"), marks(again.findViewById(R.id.scrapList)));
    }

    /**
     * Returns the menu rather than the scrap screen because next() reads the activity that the
     * menu started from its scrap button.
     */
    private static EpubMenuActivity openMenuForScraps(Epub30ViewerActivity viewer) throws InterruptedException {
        EpubMenuActivity menu = openMenu(viewer);
        menu.findViewById(R.id.scrapBtn).performClick();
        return menu;
    }
}
