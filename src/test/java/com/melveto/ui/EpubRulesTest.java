/*
 * Checks the rules that the reader tests rest on, apart from gestures. These cover EpubDocument's
 * mapping between global and chapter pages, two-page numbering, scroll heights and href parsing.
 * They also cover the limits of the viewer settings' font-size and line-height steps, and the
 * error dialogs LoadActivity shows for protected books. The last test checks which book the
 * single-task viewer keeps after a new intent and a rotation. Each test builds its own library
 * through ReaderTestSupport or MyLibraryManager and reads results from the shared document or from
 * the intents Robolectric records.
 */
package com.melveto.ui;

import static com.melveto.ui.ReaderTestSupport.document;
import static com.melveto.ui.ReaderTestSupport.idle;
import static com.melveto.ui.ReaderTestSupport.importFolder;
import static com.melveto.ui.ReaderTestSupport.importThroughFileList;
import static com.melveto.ui.ReaderTestSupport.openFromShelf;
import static com.melveto.ui.ReaderTestSupport.settle;
import static com.melveto.ui.ReaderTestSupport.settleUntil;
import static com.melveto.ui.ReaderTestSupport.shelf;
import static com.melveto.ui.ReaderTestSupport.writeEpub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.digitallibrary.R;
import com.melveto.epubreader.EpubDocument;
import com.melveto.mylibrary.dto.DownloadDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** The rules the reader jobs rest on: page arithmetic, the settings' steps, the DRM refusal, a new book's intent. */
@RunWith(RobolectricTestRunner.class)
public class EpubRulesTest {

    @Test
    public void globalPagesMapToChaptersAndBackAndOutOfRangeFallsToTheStart() throws Exception {
        importThroughFileList(writeEpub(importFolder(), "sample.epub", "Sample Book"));
        openFromShelf(shelf(), "Sample Book");
        EpubDocument book = document();
        int total = book.getTotalPageCount();
        // The total equals the pages before the last chapter plus that chapter's own, so
        // sumPageCountBefore of c3 counts c1 and c2.
        assertEquals(total, book.sumPageCountBefore("Text/c3.xhtml") + book.getPageCount("Text/c3.xhtml"));
        for (int page = 0; page < total; page++) {
            // idle runs the pending work so the requested page is loaded before it is checked.
            book.loadTotalPage(page);
            idle();
            assertEquals(page, book.getTotalPageNum());
            String chapter = book.getContentName();
            // The chapter page is the global page minus the pages of earlier chapters; for
            // example, with 4 pages in c1, global page 5 is page 1 of c2.
            assertEquals(page - book.sumPageCountBefore(chapter), book.getPage());
        }
        // total is one past the last valid index, and loading it falls back to global page 0, the
        // first page, not the last.
        book.loadTotalPage(total);
        settle();
        assertEquals(0, book.getTotalPageNum());
        assertTrue(book.isLast() == false && book.isFirst());

        // The expected values fit (n + 1) / 2 in integer division: 0 gives 0, 3 and 4 give 2, and
        // 5 gives 3.
        assertEquals(0, book.calcPageNumToTwoPageView(0));
        assertEquals(2, book.calcPageNumToTwoPageView(3));
        assertEquals(2, book.calcPageNumToTwoPageView(4));
        assertEquals(3, book.calcPageNumToTwoPageView(5));
        // Sums the heights of the three chapters to compare with the total scroll height below.
        int heights = 0;
        for (String chapter : new String[]{"Text/c1.xhtml", "Text/c2.xhtml", "Text/c3.xhtml"}) {
            heights += book.getContentHeight(chapter);
        }
        // The total scroll height is the chapters' heights plus one screen height of margin for
        // each chapter, three margins here.
        assertEquals("each chapter is followed by one scroll margin", heights + 3 * BookPlayer.SCREEN_SIZE.y, book.getTotalContentHeight());

        // A path with a leading OEBPS/ folder and a fragment is accepted, as is a bare content
        // path; an unknown chapter and null are rejected.
        assertTrue(book.validateHref("OEBPS/Text/c2.xhtml#two"));
        assertTrue(book.validateHref("Text/c3.xhtml"));
        assertFalse(book.validateHref("Text/c9.xhtml"));
        assertFalse(book.validateHref(null));
        // findContentName drops everything from '#', and findLink returns only the fragment, or
        // null when there is none.
        assertEquals("Text/c2.xhtml", EpubDocument.findContentName("Text/c2.xhtml#two"));
        assertEquals("two", EpubDocument.findLink("Text/c2.xhtml#two"));
        assertNull(EpubDocument.findLink("Text/c2.xhtml"));
    }

    @Test
    public void fontSizeAndLineHeightStepsStayInTheirRanges() {
        // Font sizes are held between 9 and 40 points: 8 becomes 9pt, 41 becomes 40pt, and 12
        // stays 12pt.
        assertEquals("9pt", EpubViewerSettingActivity.fontSizeString(8));
        assertEquals("12pt", EpubViewerSettingActivity.fontSizeString(12));
        assertEquals("40pt", EpubViewerSettingActivity.fontSizeString(41));
        // Line height rises 0.2em a step from step 1 to 5 (1.0 to 1.8) and 0.4em a step from 5 to
        // 9 (1.8 to 3.4). Step 10 goes back to 1.0em rather than being capped like the font size.
        assertEquals("1.0em", EpubViewerSettingActivity.lineHeightString(1));
        assertEquals("1.8em", EpubViewerSettingActivity.lineHeightString(5));
        assertEquals("3.4em", EpubViewerSettingActivity.lineHeightString(9));
        assertEquals("1.0em", EpubViewerSettingActivity.lineHeightString(10));
    }

    /**
     * Protected books, put in the library as the downloader puts them, open through LoadActivity
     * to its error dialog: the renderer and XSync refuse every licence. A preview format that
     * needs no certificate opens.
     */
    @Test
    public void protectedBooksEndInTheRefusalDialogAndAPreviewOpens() throws Exception {
        File dir = importFolder();
        // b1 and k1 each get a one-byte .hsc file beside them; n1 has none, and its expected
        // message differs from b1's.
        Files.write(new File(dir, "b1.hsc").toPath(), new byte[]{1});
        Files.write(new File(dir, "k1.hsc").toPath(), new byte[]{1});
        // Each row holds a book number, file type, file name and a fragment expected in the dialog
        // message, or null for the book expected to open.
        String[][] books = {
                {"b1", "A", "b1.bpub", "(오류코드:1)"},
                {"k1", "9", "k1.kpub", "(KPC오류코드:"},
                {"n1", "A", "n1.bpub", "책을 열 수 없습니다."},
                {"p1", "A", "p1.epp", null},
        };
        ArrayList<DownloadDTO> list = new ArrayList<>();
        for (String[] book : books) {
            if (book[3] == null) {
                writeEpub(dir, book[2], "Preview");
            } else {
                // The refused books' files are only the two zip signature bytes, with nothing
                // after them.
                Files.write(new File(dir, book[2]).toPath(), new byte[]{'P', 'K'});
            }
            // Each entry is filled in as a downloaded library book: user, book number, split 00,
            // file type, absolute file path and download flag Y.
            DownloadDTO dto = new DownloadDTO();
            dto.setService_type(1);
            dto.setUser_num("u1");
            dto.setBook_num(book[0]);
            dto.setSplit_num("00");
            dto.setFile_type(book[1]);
            dto.setTitle("Locked " + book[0]);
            dto.setFile_name(new File(dir, book[2]).getAbsolutePath());
            dto.setDownload_time("2024-01-02 00:00:00");
            dto.setDownload_yn("Y");
            list.add(dto);
        }
        // addMyLibrary returns the added entries, and each then gets its download time and file
        // path stored.
        for (DownloadDTO added : BookPlayer.getInstance().getMyLibraryManager().addMyLibrary(list)) {
            BookPlayer.getInstance().getMyLibraryManager().updateDownloadTimeAndFilePath(added);
        }

        BookShelfActivity shelf = shelf();
        // The shelf's book list is the root view of its list fragment, a RecyclerView.
        RecyclerView rows = (RecyclerView) shelf.getSupportFragmentManager().findFragmentById(R.id.bookshelf_book_list_fragment).getView();
        for (String[] book : books) {
            // The list is measured and laid out at 320 by 1200 on each pass so its rows exist as
            // children and can be found and clicked.
            rows.measure(0, 0);
            rows.layout(0, 0, 320, 1200);
            for (int i = 0; i < rows.getChildCount(); i++) {
                // Only the row whose title matches "Locked " plus the book number exactly is
                // clicked.
                if (("Locked " + book[0]).contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.row_text)).getText())) {
                    rows.getChildAt(i).performClick();
                }
            }
            Intent load = shadowOf(shelf).getNextStartedActivity();
            LoadActivity loading = Robolectric.buildActivity(LoadActivity.class, load).setup().get();
            // The wait ends when LoadActivity either starts a viewer or shows a dialog, since the
            // outcome differs by book.
            settleUntil(() -> shadowOf(loading).peekNextStartedActivity() != null
                    || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            if (book[3] == null) {
                // The row with a null message opens in the viewer with the EPUB titled Preview
                // that was written for it.
                assertEquals(Epub30ViewerActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
                assertEquals("Preview", BookPlayer.getInstance().getEpubDocument().getTitle());
                continue;
            }
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            // The dialog message must contain the row's fragment; the file name and full message
            // go into the failure text.
            assertTrue(book[2] + ": " + message.getText(), message.getText().toString().contains(book[3]));
            assertNull("no viewer for " + book[2], shadowOf(loading).getNextStartedActivity());
            // A refused book leaves no document loaded.
            assertNull(BookPlayer.getInstance().getEpubDocument());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Pressing the positive button must finish LoadActivity.
            settle();
            assertTrue(loading.isFinishing());
        }
    }

    /**
     * A book opened while the single-task viewer shows another is delivered to it as a new
     * intent; the viewer's own intent must then be the new book's, or a rotation reopens the old
     * book.
     */
    @Test
    public void aBookDeliveredToTheOpenViewerIsTheOneItKeeps() throws Exception {
        File dir = importFolder();
        importThroughFileList(writeEpub(dir, "sample.epub", "Sample Book"));
        importThroughFileList(writeEpub(dir, "other.epub", "Other Book"));
        BookShelfActivity shelf = shelf();
        ActivityController<Epub30ViewerActivity> viewer = openFromShelf(shelf, "Sample Book");

        RecyclerView rows = (RecyclerView) shelf.getSupportFragmentManager().findFragmentById(R.id.bookshelf_book_list_fragment).getView();
        // Clicks the Other Book row while the viewer still shows Sample Book.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.row_text)).getText().toString().contains("Other Book")) {
                rows.getChildAt(i).performClick();
            }
        }
        LoadActivity loading = Robolectric.buildActivity(LoadActivity.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
        settleUntil(() -> shadowOf(loading).peekNextStartedActivity() != null);
        // The load result reaches the running viewer as a new intent instead of creating a second
        // viewer.
        viewer.newIntent(shadowOf(loading).getNextStartedActivity());
        settle();
        assertEquals("Other Book", document().getTitle());

        Configuration landscape = new Configuration(viewer.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Turning to landscape makes the viewer start LoadActivity again, with the book taken from
        // its current intent.
        viewer.configurationChange(landscape);
        Intent reopen = shadowOf(viewer.get()).getNextStartedActivity();
        assertEquals(LoadActivity.class.getName(), reopen.getComponent().getClassName());
        // The book extra must be other, the delivered book, and not sample, the book the viewer
        // was created with.
        assertEquals("other", ((DownloadDTO) reopen.getParcelableExtra("book")).getBook_num());
    }
}
