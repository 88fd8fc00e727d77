/*
 * Reads an imported EPUB from the shelf. It checks page turns by edge tap, swipe and volume keys,
 * and that closing the viewer saves the position and reopening restores it. It also switches on
 * scroll view through the menu and settings screens and checks the stacked chapter layout. Books
 * are written and imported through ReaderTestSupport, and each check reads the shared EpubDocument
 * from document() after settle has run pending work. The saved position is compared with
 * MyLibraryManager's last-read and download records, so the path from the viewer into the library
 * is covered.
 */
package com.melveto.ui;

import static com.melveto.ui.ReaderTestSupport.document;
import static com.melveto.ui.ReaderTestSupport.importFolder;
import static com.melveto.ui.ReaderTestSupport.importThroughFileList;
import static com.melveto.ui.ReaderTestSupport.openFromShelf;
import static com.melveto.ui.ReaderTestSupport.settle;
import static com.melveto.ui.ReaderTestSupport.shelf;
import static com.melveto.ui.ReaderTestSupport.swipe;
import static com.melveto.ui.ReaderTestSupport.tap;
import static com.melveto.ui.ReaderTestSupport.writeEpub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.digitallibrary.R;
import com.melveto.epubreader.EpubDocument;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.ReadInfoDTO;
import com.melveto.widget.EpubSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** An EPUB imported through the file list, opened from the shelf and read. */
@RunWith(RobolectricTestRunner.class)
public class EpubReaderTest {

    /**
     * Joins the left and right info lines, the chapter title and the page counter, into one string
     * such as "Chapter One | 1/total(0%)" for a single comparison.
     */
    private static String info(Epub30ViewerActivity viewer) {
        return ((TextView) viewer.findViewById(R.id.addInfoLeft)).getText() + " | "
                + ((TextView) viewer.findViewById(R.id.addInfoRight)).getText();
    }

    private static void close(ActivityController<Epub30ViewerActivity> viewer) throws InterruptedException {
        // Back is pressed before the lifecycle is run down, so the viewer's own close handling
        // runs first; the library records checked after close depend on this order.
        viewer.get().onBackPressed();
        viewer.pause().stop().destroy();
        settle();
    }

    /**
     * Page indexes here are global across chapters and start at 0, while the counter text is
     * one-based.
     */
    @Test
    public void pagesTurnByTapSwipeAndVolumeKeyAndTheBookReopensAtTheSavedPage() throws Exception {
        File dir = importFolder();
        importThroughFileList(writeEpub(dir, "sample.epub", "Sample Book"));
        importThroughFileList(writeEpub(dir, "other.epub", "Other Book"));
        BookShelfActivity shelf = shelf();

        ActivityController<Epub30ViewerActivity> controller = openFromShelf(shelf, "Sample Book");
        Epub30ViewerActivity viewer = controller.get();
        EpubDocument book = document();
        assertEquals("Text/c1.xhtml", book.getContentName());
        int total = book.getTotalPageCount();
        // More than six pages keeps the back-and-forth turns below inside the first chapter before
        // the loop moves on.
        assertTrue("three chapters of several pages", total > 6);
        assertEquals("Chapter One | 1/" + total + "(0%)", info(viewer));

        // This x is 10 px from the right edge; a tap there turns forward, and a tap at x 10 turns
        // back.
        int right = viewer.getWindow().getDecorView().getWidth() - 10;
        tap(viewer, right, 200);
        assertEquals(1, book.getTotalPageNum());
        tap(viewer, 10, 200);
        assertEquals(0, book.getTotalPageNum());
        // With these arguments the swipe turns forward one page, from global page 0 to 1, like the
        // right-edge tap.
        swipe(viewer, right - 20, 30, 200);
        assertEquals(1, book.getTotalPageNum());
        // Volume down turns forward and volume up turns back; settle is needed before the page
        // index shows the turn.
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        settle();
        assertEquals(2, book.getTotalPageNum());
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        settle();
        assertEquals(1, book.getTotalPageNum());
        // Each tap moves one page, so the loop stops on the first page of Text/c2.xhtml.
        while (book.getContentName().equals("Text/c1.xhtml")) {
            tap(viewer, right, 200);
        }
        int page = book.getTotalPageNum();
        // The counter is compared up to its opening parenthesis, so the percentage does not enter
        // this check.
        assertEquals("Chapter Two | " + (page + 1) + "/" + total, info(viewer).replaceAll("\\(.*", ""));
        // The document's object index at close is what the last-read record must store as its mark
        // position.
        long position = book.getObjectIndex();
        close(controller);

        MyLibraryManager library = BookPlayer.getInstance().getMyLibraryManager();
        // The record is looked up by book number sample, the imported file's base name, with split
        // 00.
        ReadInfoDTO lastRead = library.getLastReadInfo("sample", "00", "U");
        assertEquals("Text/c2.xhtml", lastRead.getContent());
        assertEquals(position, lastRead.getMark_position());
        DownloadDTO download = library.findBook("sample");
        assertNotNull(download.getLast_read_time());
        // Read progress is stored as a string of the integer part of amendBookPercentage for the
        // one-based page over the total.
        assertEquals(String.valueOf((int) BookPlayer.amendBookPercentage(page + 1, total)), download.getRead_progress());

        // Opening another book closes this one; opened again, it starts where it was left.
        close(openFromShelf(shelf, "Other Book"));
        // After another book was opened and closed, the shared document held that book. The
        // restored chapter and page therefore have to come from the saved record.
        controller = openFromShelf(shelf, "Sample Book");
        assertEquals("Text/c2.xhtml", document().getContentName());
        assertEquals(page, document().getTotalPageNum());
        close(controller);
    }

    @Test
    public void scrollModeScrollsThroughTheChapters() throws Exception {
        importThroughFileList(writeEpub(importFolder(), "sample.epub", "Sample Book"));
        ActivityController<Epub30ViewerActivity> controller = openFromShelf(shelf(), "Sample Book");
        Epub30ViewerActivity viewer = controller.get();

        // Scroll view is switched on in the reader's settings (menu, settings, scroll switch).
        tap(viewer, viewer.getWindow().getDecorView().getWidth() / 2, 200);
        // The menu is built by hand from the intent the centre tap started.
        Intent menuIntent = shadowOf(viewer).getNextStartedActivity();
        EpubMenuActivity menu = Robolectric.buildActivity(EpubMenuActivity.class, menuIntent).setup().get();
        menu.findViewById(R.id.settingBtn).performClick();
        // The settings button answers with a result, and the viewer then starts
        // EpubSettingActivity itself.
        shadowOf(viewer).receiveResult(menuIntent, shadowOf(menu).getResultCode(), null);
        EpubSettingActivity settings = Robolectric.buildActivity(EpubSettingActivity.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.changeScrollView).performClick();
        settings.findViewById(R.id.backBtn).performClick();
        // Settings returns through a new intent to the existing viewer, which lays the book out
        // again in scroll view.
        controller.newIntent(shadowOf(settings).getNextStartedActivity());
        settle();

        EpubDocument book = document();
        EpubSurfaceView surface = viewer.findViewById(R.id.fullscreen_content);
        assertTrue(book.isScrollView());
        // In scroll view the surface is visible and the paged view is gone.
        assertEquals(View.VISIBLE, surface.getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.pageView).getVisibility());
        // The surface's content height must equal the document's total height, all chapters
        // stacked with their margins.
        assertEquals(book.getTotalContentHeight(), surface.getContentHeight());

        // onScroll(0, 500) moves the document's scroll position by 500, from 0 to 500 here.
        surface.onScroll(0, 500);
        settle();
        assertEquals(500, book.getScrollY());
        assertEquals("Text/c1.xhtml", book.getContentName());
        // The loop scrolls in steps of 500 until the chapter shown changes.
        while (book.getContentName().equals("Text/c1.xhtml")) {
            surface.onScroll(0, 500);
            settle();
        }
        // scrollY plus offset is the absolute position. It must equal chapter one's height plus
        // one screen height, the margin after each chapter.
        assertEquals("chapter two starts after chapter one and one screen of margin",
                book.getContentHeight("Text/c1.xhtml") + BookPlayer.SCREEN_SIZE.y, book.getScrollY() + book.getOffset());
        assertTrue(((TextView) viewer.findViewById(R.id.addInfoLeft)).getText().toString().startsWith("Chapter Two"));
        close(controller);
    }
}
