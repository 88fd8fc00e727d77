package com.melveto.ui;

import static com.melveto.ui.ReaderTestSupport.document;
import static com.melveto.ui.ReaderTestSupport.settle;
import static com.melveto.ui.ReaderTestSupport.tap;
import static com.melveto.ui.ReaderTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.melveto.digitallibrary.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared steps of the search, selection, scrap and share tests: the reader's menu,
 * touches on a character of the page (long press, handle drag), and the readinfo rows.
 */
final class EpubScrapSupport {
    static final String C1 = "Text/c1.xhtml";

    private EpubScrapSupport() {
    }

    /** A tap in the middle of the page, below the marked words, opens the menu; the viewer waits for its result. */
    static EpubMenuActivity openMenu(Epub30ViewerActivity viewer) throws InterruptedException {
        View decor = viewer.getWindow().getDecorView();
        tap(viewer, decor.getWidth() / 2, decor.getHeight() * 3 / 4);
        Intent menu = shadowOf(viewer).getNextStartedActivity();
        assertEquals(EpubMenuActivity.class.getName(), menu.getComponent().getClassName());
        return Robolectric.buildActivity(EpubMenuActivity.class, menu).setup().get();
    }

    /** The next screen started by this one, built with the intent it sent. */
    static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return screen;
    }

    /** A screen that returns by starting the single-task viewer again. */
    static void backToViewer(Activity from, ActivityController<Epub30ViewerActivity> viewer) throws InterruptedException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(Epub30ViewerActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(from.isFinishing());
        viewer.newIntent(intent);
        settle();
    }

    /** The offset of a text in a content, read through the document as the viewer reads a selection. */
    static long offsetOf(String href, String text) {
        long at = document().selectionText(href, 0, Integer.MAX_VALUE).indexOf(text);
        assertTrue(text + " is in " + href, at >= 0);
        return at;
    }

    /** The screen point in the middle of an object (character) of the page shown. */
    static Point at(String href, long offset) {
        Rect rect = document().getObjectRect(href, offset);
        Rect view = document().getViewRect();
        return new Point(view.left + rect.centerX(), view.top + rect.centerY());
    }

    /** Presses and holds until the view's long click fires. */
    static void longPress(Activity viewer, Point p) {
        touch(viewer, MotionEvent.ACTION_DOWN, p.x, p.y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
    }

    /**
     * Selects [from, to) of a content on the page: a long press and release on the first
     * character selects it and shows its handles, a drag of the end handle to the last character
     * extends it; the selection menu opens.
     */
    static void select(Activity viewer, String href, long from, long to) throws InterruptedException {
        Point start = at(href, from);
        longPress(viewer, start);
        touch(viewer, MotionEvent.ACTION_UP, start.x, start.y);
        settle();
        Point end = at(href, to - 1);
        touch(viewer, MotionEvent.ACTION_DOWN, start.x, start.y);
        touch(viewer, MotionEvent.ACTION_MOVE, (start.x + end.x) / 2, end.y);
        touch(viewer, MotionEvent.ACTION_MOVE, end.x, end.y);
        touch(viewer, MotionEvent.ACTION_UP, end.x, end.y);
        settle();
        assertEquals("the selection menu is shown", View.VISIBLE, viewer.findViewById(R.id.scrap_menu1).getVisibility());
    }

    /** The readinfo rows of a type that are not deleted: {mark_position, mark_position_end, color, mark_string, memo}. */
    static List<Object[]> rows(int infoType) {
        List<Object[]> rows = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("readinfo").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("select mark_position, mark_position_end, color, mark_string, memo from readinfo"
                + " where info_type = ? and deleted_yn = 'N' order by id", new String[]{String.valueOf(infoType)})) {
            while (c.moveToNext()) {
                rows.add(new Object[]{c.getLong(0), c.getLong(1), c.getInt(2), c.getString(3), c.getString(4)});
            }
        } finally {
            db.close();
        }
        return rows;
    }
}
