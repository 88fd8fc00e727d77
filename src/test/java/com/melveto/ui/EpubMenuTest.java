/*
 * Drives the reader's menu under Robolectric. A centre tap on the viewer starts EpubMenuActivity,
 * which the test builds from the captured intent, acts on, and then hands back to the viewer.
 * Seeking, going to the start and the TOC return as a new intent to the existing viewer; the
 * rotation lock and the previous-book button return as an activity result. The menuIntent field
 * keeps the latest menu intent so those results can be delivered against it. After each step
 * settles, the document is read back through ReaderTestSupport's static document() helper.
 */
package com.melveto.ui;

import static com.melveto.ui.ReaderTestSupport.document;
import static com.melveto.ui.ReaderTestSupport.importFolder;
import static com.melveto.ui.ReaderTestSupport.importThroughFileList;
import static com.melveto.ui.ReaderTestSupport.series;
import static com.melveto.ui.ReaderTestSupport.openFromShelf;
import static com.melveto.ui.ReaderTestSupport.openFromSeries;
import static com.melveto.ui.ReaderTestSupport.settle;
import static com.melveto.ui.ReaderTestSupport.settleUntil;
import static com.melveto.ui.ReaderTestSupport.shelf;
import static com.melveto.ui.ReaderTestSupport.tap;
import static com.melveto.ui.ReaderTestSupport.writeEpub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;


import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.mylibrary.dto.SeriesDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


/** The reader's menu (seek bar, go to start, rotation lock, previous/next book) and its TOC. */
@RunWith(RobolectricTestRunner.class)
public class EpubMenuTest {

    /**
     * Overwritten by each openMenu call and read when a menu result is passed to the viewer with
     * receiveResult, so it holds the most recent menu's intent.
     */
    private Intent menuIntent;

    /** A tap in the middle of the page opens the menu for a result. */
    private EpubMenuActivity openMenu(Epub30ViewerActivity viewer) throws InterruptedException {
        // The tap lands at half the decor view's width, away from the edges that EpubReaderTest
        // uses for turning pages, 200 px from the top.
        tap(viewer, viewer.getWindow().getDecorView().getWidth() / 2, 200);
        // getNextStartedActivity consumes the recorded intent, so a later call sees the next one;
        // the intent is also kept in menuIntent for delivering results.
        menuIntent = shadowOf(viewer).getNextStartedActivity();
        assertEquals(EpubMenuActivity.class.getName(), menuIntent.getComponent().getClassName());
        // Robolectric records started activities but does not launch them, so the menu is built
        // and set up from the captured intent to see the same extras.
        return Robolectric.buildActivity(EpubMenuActivity.class, menuIntent).setup().get();
    }

    /** The menu and the TOC return by starting the single-task viewer again. */
    private static void backToViewer(android.app.Activity from, ActivityController<Epub30ViewerActivity> viewer) throws InterruptedException {
        // The menu or TOC must both have started the viewer and be finishing itself; either
        // assertion fails the test if that step is missing.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(Epub30ViewerActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(from.isFinishing());
        // newIntent delivers the intent to the existing viewer instance, as a relaunch of a
        // single-task activity would, and settle lets the resulting page load finish.
        viewer.newIntent(intent);
        settle();
    }

    /**
     * One reader session is checked four ways: seek bar, go to start, rotation lock and TOC jump.
     * Each step opens a fresh menu on the same viewer, so each one starts where the previous one
     * left the reader.
     */
    @Test
    public void seekBarGoToStartRotationLockAndTocMoveTheReader() throws Exception {
        importThroughFileList(writeEpub(importFolder(), "sample.epub", "Sample Book"));
        ActivityController<Epub30ViewerActivity> controller = openFromShelf(shelf(), "Sample Book");
        Epub30ViewerActivity viewer = controller.get();
        // This is the page count across all chapters; the seek bar's maximum and the page counters
        // are compared against it.
        int total = document().getTotalPageCount();

        EpubMenuActivity menu = openMenu(viewer);
        SeekBar seekBar = menu.findViewById(R.id.progressBar);
        assertEquals(total, seekBar.getMax());
        // The progress text is the one-based page over the total plus a percentage, so global page
        // index 0 reads 1/total(0%).
        assertEquals("1/" + total + "(0%)", ((TextView) menu.findViewById(R.id.progressRatio)).getText().toString());
        // The listener is taken from the shadow and called by hand around setProgress, since
        // setting progress in code raises no start or stop tracking callbacks.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(9);
        drag.onStopTrackingTouch(seekBar);
        backToViewer(menu, controller);
        // Bar value 9 lands on zero-based global page 8 while the right counter reads 9/total, so
        // the bar's value is taken as a one-based page.
        assertEquals(8, document().getTotalPageNum());
        assertTrue(((TextView) viewer.findViewById(R.id.addInfoRight)).getText().toString().startsWith("9/" + total));

        menu = openMenu(viewer);
        menu.findViewById(R.id.move_start).performClick();
        backToViewer(menu, controller);
        // Go to start puts the global page index back at 0.
        assertEquals(0, document().getTotalPageNum());

        // Auto-rotate is switched on in system settings first, so the rotate button has an
        // unlocked state to lock from.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        menu = openMenu(viewer);
        menu.findViewById(R.id.rotateBtn).performClick();
        // Locking pins the menu to portrait and writes the lock to Preference. The lock is read
        // back through a new Preference instance, so the check goes through the stored setting.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, menu.getRequestedOrientation());
        assertFalse("the lock is saved", new Preference(RuntimeEnvironment.getApplication()).isEnableRotate());
        // Back answers with a result rather than a new intent. Its code is passed to the viewer
        // against menuIntent, and the viewer must then hold portrait as well.
        menu.onBackPressed();
        shadowOf(viewer).receiveResult(menuIntent, shadowOf(menu).getResultCode(), null);
        assertEquals("the reader keeps the locked orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, viewer.getRequestedOrientation());

        menu = openMenu(viewer);
        menu.findViewById(R.id.tocBtn).performClick();
        // The TOC is started by the menu, not by the viewer, so its intent is taken from the
        // menu's shadow.
        TocActivity toc = Robolectric.buildActivity(TocActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        ListView entries = toc.findViewById(R.id.tocList);
        // The book's TOC has four entries. The label of entry 2 carries two leading spaces, so the
        // indentation is part of the row's text.
        assertEquals(4, entries.getAdapter().getCount());
        TextView later = entries.getAdapter().getView(2, null, entries).findViewById(androidx.media.R.id.text);
        assertEquals("  Later", later.getText().toString());
        shadowOf(entries).performItemClick(2);
        backToViewer(toc, controller);
        // Choosing the entry opens Text/c2.xhtml at a page past its first, and the left info line
        // shows the entry's label without the spaces.
        assertEquals("Text/c2.xhtml", document().getContentName());
        assertTrue(document().getPage() > 0);
        assertEquals("Later", ((TextView) viewer.findViewById(R.id.addInfoLeft)).getText().toString());
    }

    @Test
    public void previousBookButtonOpensTheSeriesVolumeBefore() throws Exception {
        // Sets up the series through ReaderTestSupport; only the titles Volume 1 and Volume 2 and
        // the book number v1 are relied on below.
        series(2, 2);

        ActivityController<Epub30ViewerActivity> controller = openFromSeries("Volume 2");
        Epub30ViewerActivity viewer = controller.get();

        EpubMenuActivity menu = openMenu(viewer);
        // Opened on Volume 2, the previous-book button must be enabled because Volume 1 comes
        // before it.
        assertTrue(menu.findViewById(R.id.move_prev_book).isEnabled());
        menu.findViewById(R.id.move_prev_book).performClick();
        // The menu answers with a result code. The viewer acts on it only after pending work runs,
        // so the test waits until the viewer has started an activity.
        shadowOf(viewer).receiveResult(menuIntent, shadowOf(menu).getResultCode(), null);
        settleUntil(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        Intent next = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ViewNextBookActivity.class.getName(), next.getComponent().getClassName());
        // The series extra names the earlier volume by its book number, v1.
        assertEquals("v1", ((SeriesDTO) next.getParcelableExtra("series")).getBook_num());
        // The old viewer finishes, so the other volume opens in a new viewer instance.
        assertTrue("the viewer closes for the other volume", viewer.isFinishing());

        // ViewNextBookActivity sits between the two viewers: it starts the next viewer, whose
        // intent is then built into a fresh activity.
        ViewNextBookActivity loading = Robolectric.buildActivity(ViewNextBookActivity.class, next).setup().get();
        settleUntil(() -> shadowOf(loading).peekNextStartedActivity() != null);
        Robolectric.buildActivity(Epub30ViewerActivity.class, shadowOf(loading).getNextStartedActivity()).setup();
        settle();
        // The new viewer shows Volume 1 from its first chapter, Text/c1.xhtml.
        assertEquals("Volume 1", document().getTitle());
        assertEquals("Text/c1.xhtml", document().getContentName());
    }
}
