/*
 * Exercises the shelf's book list through Robolectric. Books are put in place by importing written
 * EPUB files or by storing ordered-book JSON, and the shelf is then launched again so it lists
 * them. Clicks and back presses move between depths, which the tests read from the list page
 * info's state: 0 at the top, 2 inside a serial, 4 inside a series, 5 after edit mode is opened
 * inside a series, and 6 for search results. The tests also cover paging through loading rows,
 * moving and deleting books in edit mode, the tablet adapter and survival across recreation.
 */
package com.melveto.ui;

import static com.melveto.ui.ShelfSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.digitallibrary.R;
import com.melveto.mylibrary.dto.DownloadDTO;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Date;

/** The shelf's book list (BookShelfActivity, BookListFragment and its adapters). */
@RunWith(RobolectricTestRunner.class)
public class BookShelfListTest {

    @Test
    public void shelfListsBooksSeriesAndSerialsWithCoversAndOpensTheirDepth() throws Exception {
        launch();
        importFile(writeEpub("alpha.epub", "Alpha Book", "Ann Author", "Pub House"));
        // Stores a series and a serial. The top list shows these before the imported book, with
        // the series first.
        putSeriesAndSerial();
        BookShelfActivity shelf = launch();

        assertEquals(Arrays.asList("Saga", "Serial Story", "alpha/Alpha Book"), titles(shelf));
        // The second text line joins author and publisher with a vertical bar.
        assertEquals("Ann Author | Pub House", ((TextView) row(shelf, 2).findViewById(R.id.row_text2)).getText().toString());
        // The import drew a text cover; the fetcher loads it into the row.
        assertTrue(new File(BookPlayer.getInstance().getAppEnvironment().getDefaultBookImgPath(), "alpha.jpg").exists());
        ImageView cover = row(shelf, 2).findViewById(R.id.list_img);
        // The cover may reach the row only after the row is bound, so the test settles up to 50
        // times until the row holds a bitmap.
        for (int i = 0; i < 50 && !(cover.getDrawable() instanceof BitmapDrawable); i++)
            settle();
        assertTrue(cover.getDrawable() instanceof BitmapDrawable);

        // Row 0 is the series. Clicking it opens state 4, with the series name as title and its
        // books as rows, and back returns to state 0.
        row(shelf, 0).performClick();
        assertEquals(4, shelf.getListPageInfo().state);
        assertEquals("Saga", title(shelf));
        assertEquals(Arrays.asList("Saga One", "Saga Two"), titles(shelf));
        shelf.onBackPressed();
        assertEquals(0, shelf.getListPageInfo().state);
        assertEquals("기본책장", title(shelf));

        // Row 1 is the serial, which opens state 2 with its episodes as rows.
        row(shelf, 1).performClick();
        assertEquals(2, shelf.getListPageInfo().state);
        assertEquals(Arrays.asList("Episode 1", "Episode 2"), titles(shelf));
        // An episode not yet downloaded goes to the download screen.
        row(shelf, 0).performClick();
        // An episode with no file starts the download screen flagged as a serial, not the loader.
        Intent download = shadowOf(shelf).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        assertTrue(download.getBooleanExtra("is_serial", false));
        shelf.onBackPressed();

        // After back, row 2 is the imported book, which starts the loader with the book record as
        // a parcelable extra.
        row(shelf, 2).performClick();
        Intent open = shadowOf(shelf).getNextStartedActivity();
        assertEquals(LoadActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("alpha", ((DownloadDTO) open.getParcelableExtra("book")).getBook_num());
    }

    @Test
    public void moreThanOnePageLoadsThroughTheLoadingRows() throws Exception {
        launch();
        // 101 books make two pages. Page 1 has 100 book rows plus a loading row at index 100 that
        // names page 2.
        JSONArray books = new JSONArray();
        for (int n = 0; n < 101; n++)
            books.put(orderedBook(String.format("N%03d", n), "001", String.format("Book %03d", n), "Writer", "", "buy", ""));
        putOrdered(books, null);
        BookShelfActivity shelf = launch();

        assertEquals(101, rows(shelf).getAdapter().getItemCount());
        // Row 100 is past the 100 books of the first page, so it is the loading row rather than a
        // book.
        View loading = row(shelf, 100);
        assertEquals(View.VISIBLE, loading.findViewById(R.id.book_list_layout_pendding).getVisibility());
        assertEquals("2페이지 " + shelf.getString(R.string.list_pending), ((TextView) loading.findViewById(R.id.book_list_layout_pendding_text)).getText().toString());
        // A long press on the loading row opens no book menu.
        assertTrue(loading.performLongClick());

        // Clicking the loading row moves to page index 1. That page has two rows: a loading row at
        // 0 that leads back, and Book 100 at 1.
        loading.performClick();
        assertEquals(1, shelf.getListPageInfo().pageNum);
        assertEquals(2, rows(shelf).getAdapter().getItemCount());
        assertEquals("Book 100", ((TextView) row(shelf, 1).findViewById(R.id.row_text)).getText().toString());
        // Select all on this page counts its one book, not the loading row.
        menu(shelf, R.id.bookshelf_menu_edit);
        // Select all counts only book rows, so the count is 1 although the page has two rows.
        shelf.findViewById(R.id.bookshelf_select_all_btn).performClick();
        assertEquals(shelf.getString(R.string.bookshelf_edit_count, 1), text(shelf, R.id.bookshelf_edit_count));
        shelf.findViewById(R.id.bookshelf_edit_done_btn).performClick();

        // Row 0 is the loading row back to the first page, which brings back all 101 rows.
        row(shelf, 0).performClick();
        assertEquals(0, shelf.getListPageInfo().pageNum);
        assertEquals(101, rows(shelf).getAdapter().getItemCount());
    }

    @Test
    public void searchFiltersAndEditModeMovesAndDeletesBooksWithTheirFiles() throws Exception {
        launch();
        File alphaFile = writeEpub("alpha.epub", "Alpha Book", "Ann Author", "Pub House");
        File betaFile = writeEpub("beta.epub", "Beta Book", "Bob", "Pub House");
        importFile(alphaFile);
        importFile(betaFile);
        // G1 starts as an ordered book with no file. The lines below give it a file, a cover and a
        // download record, so deleting it has files to remove.
        putOrdered(new JSONArray().put(orderedBook("G1", "001", "Gamma", "Carl", "", "buy", "")), null);
        // The downloader's part: the book file and its cover in their folders, then the record.
        File gammaFile = new File(BookPlayer.getInstance().getPreference().getBookFileDownloadLocation(), "G1.epub");
        File gammaCover = new File(BookPlayer.getInstance().getAppEnvironment().getDefaultBookImgPath(), "G1.jpg");
        // Empty files are enough, since only their existence is checked after the delete.
        for (File file : new File[] {gammaFile, gammaCover}) {
            file.getParentFile().mkdirs();
            new FileOutputStream(file).close();
        }
        // Storing a download time and file path on the record makes the shelf treat G1 as
        // downloaded.
        DownloadDTO gamma = library().findBook("G1");
        gamma.setDownload_time(BookPlayer.dateString(new Date()));
        gamma.setFile_name(gammaFile.getPath());
        library().updateDownloadTimeAndFilePath(gamma);
        BookShelfActivity shelf = launch();
        assertEquals(3, rows(shelf).getAdapter().getItemCount());

        // The search menu shows the search bar. A search enters state 6 and lists only matching
        // rows, and back brings all three rows back.
        menu(shelf, R.id.bookshelf_menu_search);
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.bookshelf_search_bar).getVisibility());
        ((TextView) shelf.findViewById(R.id.bookshelf_search_text)).setText("Alpha");
        shelf.findViewById(R.id.bookshelf_search_btn).performClick();
        assertEquals(6, shelf.getListPageInfo().state);
        assertEquals(Arrays.asList("alpha/Alpha Book"), titles(shelf));
        shelf.onBackPressed();
        assertEquals(3, rows(shelf).getAdapter().getItemCount());
        // A dollar sign in the search text is searched for as it is.
        menu(shelf, R.id.bookshelf_menu_search);
        ((TextView) shelf.findViewById(R.id.bookshelf_search_text)).setText("$1");
        // No title contains this text, so the list must come back empty without failing.
        shelf.findViewById(R.id.bookshelf_search_btn).performClick();
        assertEquals(Arrays.asList(), titles(shelf));
        shelf.onBackPressed();

        // Creates a second shelf named Novels as the target of the move below.
        addShelf(shelf, "Novels");
        menu(shelf, R.id.bookshelf_menu_edit);
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.bookshelf_edit_bar).getVisibility());
        // The row index is looked up by title rather than assumed.
        int alpha = titles(shelf).indexOf("alpha/Alpha Book");
        row(shelf, alpha).performClick();
        assertEquals(shelf.getString(R.string.bookshelf_edit_count, 1), text(shelf, R.id.bookshelf_edit_count));
        // With one book selected, Move and then choosing Novels switches the list to that shelf,
        // where alpha is the only book. Back on the first shelf, the other two remain.
        shelf.findViewById(R.id.bookshelf_move_btn).performClick();
        selectShelf(shelf, "Novels");
        assertEquals("Novels", title(shelf));
        assertEquals(Arrays.asList("alpha/Alpha Book"), titles(shelf));
        selectShelf(shelf, "기본책장");
        assertEquals(2, rows(shelf).getAdapter().getItemCount());

        menu(shelf, R.id.bookshelf_menu_edit);
        shelf.findViewById(R.id.bookshelf_select_all_btn).performClick();
        assertEquals(shelf.getString(R.string.bookshelf_edit_count, 2), text(shelf, R.id.bookshelf_edit_count));
        // Deleting both remaining books removes their records. The downloaded book's file and
        // cover are deleted too, while the imported book's source file is kept.
        shelf.findViewById(R.id.bookshelf_delete_btn).performClick();
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows(shelf).getAdapter().getItemCount());
        assertNull(library().findBook("G1"));
        assertFalse(gammaFile.exists());
        assertFalse(gammaCover.exists());
        // An imported book's file is the user's own and stays.
        assertNull(library().findBook("beta"));
        assertTrue(betaFile.exists());
        assertNotNull(library().findBook("alpha"));
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp")
    public void largeScreenUsesTheTabletListWithTheBooksAuthors() throws Exception {
        launch();
        importFile(writeEpub("alpha.epub", "Alpha Book", "Ann Author", "Pub House"));
        BookShelfActivity shelf = launch();

        // The large-screen qualifier must select the tablet adapter, whose rows show the same
        // title and author-publisher texts as the phone rows and also open the loader.
        assertEquals(BookListForTabletAdapter.class, rows(shelf).getAdapter().getClass());
        assertEquals("alpha/Alpha Book", ((TextView) row(shelf, 0).findViewById(R.id.row_text)).getText().toString());
        assertEquals("Ann Author | Pub House", ((TextView) row(shelf, 0).findViewById(R.id.row_text2)).getText().toString());
        row(shelf, 0).performClick();
        assertEquals(LoadActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listStateOutlivesRecreationAndBackLeavesEditThenDepth() throws Exception {
        launch();
        putSeriesAndSerial();
        // Built through a controller so the same activity can be recreated below.
        ActivityController<BookShelfActivity> screen = Robolectric.buildActivity(BookShelfActivity.class, new Intent()).setup();
        // Opening the series and then edit mode gives state 5.
        row(screen.get(), 0).performClick();
        menu(screen.get(), R.id.bookshelf_menu_edit);
        assertEquals(5, screen.get().getListPageInfo().state);

        // After recreation the state must still be 5, with the series title and rows, so the list
        // state outlives the activity instance.
        BookShelfActivity shelf = screen.recreate().get();
        assertEquals(5, shelf.getListPageInfo().state);
        assertEquals("Saga", title(shelf));
        assertEquals(Arrays.asList("Saga One", "Saga Two"), titles(shelf));

        // The first back press leaves edit mode (state 4), and the second leaves the series (state
        // 0).
        shelf.onBackPressed();
        assertEquals(4, shelf.getListPageInfo().state);
        shelf.onBackPressed();
        assertEquals(0, shelf.getListPageInfo().state);
        // Only the series and the serial are listed, since no book was imported in this test.
        assertEquals(Arrays.asList("Saga", "Serial Story"), titles(shelf));
    }
}
