/*
 * Pins a shelf book's home-screen shortcut through its long-press menu, then replays the pinned
 * intent through IntentActivity and ExtraShortcutActivity, following each screen they start. One
 * test opens an imported book, then the same book after it is locked, where the shelf asks for the
 * password first. The other uses a rental whose expire date is past, then the same rental after
 * deletion; both cases are checked by the toast ExtraShortcutActivity shows.
 */
package com.melveto.ui;

import static com.melveto.ui.ShelfSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutManager;

import androidx.appcompat.app.AlertDialog;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.digitallibrary.R;
import com.melveto.mylibrary.dto.DownloadDTO;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/** A pinned home-screen shortcut of a book, run by the launcher (IntentActivity to ExtraShortcutActivity). */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

    /** Pins the shortcut of the shelf's row through its long-press menu and returns the intent the launcher keeps. */
    private static Intent pin(BookShelfActivity shelf, int position) throws InterruptedException {
        // The last entry of getPinnedShortcuts is taken as the shortcut just pinned.
        longPress(shelf, position, shelf.getString(R.string.dialog_book_add_shortcut));
        ShortcutManager shortcuts = shelf.getSystemService(ShortcutManager.class);
        return shortcuts.getPinnedShortcuts().get(shortcuts.getPinnedShortcuts().size() - 1).getIntent();
    }

    /** The launcher starts the shortcut's intent; IntentActivity hands it to ExtraShortcutActivity. */
    private static ExtraShortcutActivity run(Intent shortcut) throws InterruptedException {
        // settle lets IntentActivity start its next screen, and follow checks that this screen is
        // ExtraShortcutActivity before building it.
        IntentActivity launcher = Robolectric.buildActivity(IntentActivity.class, shortcut).setup().get();
        settle();
        return follow(launcher, ExtraShortcutActivity.class);
    }

    @Test
    public void shortcutOpensTheBookOverTheShelfAndALockedBookAsksItsPassword() throws Exception {
        launch();
        importFile(writeEpub("alpha.epub", "Alpha Book", "Ann Author", "Pub House"));
        BookShelfActivity shelf = launch();
        Intent shortcut = pin(shelf, 0);

        ExtraShortcutActivity extra = run(shortcut);
        // ExtraShortcutActivity finishes once it has started the next screens.
        assertTrue(extra.isFinishing());
        // The book is started last, over the shelf started before it (Robolectric hands back the
        // latest start first).
        Intent open = shadowOf(extra).getNextStartedActivity();
        assertEquals(LoadActivity.class.getName(), open.getComponent().getClassName());
        // The book imported from alpha.epub is expected under book number alpha.
        assertEquals("alpha", ((DownloadDTO) open.getParcelableExtra("book")).getBook_num());
        // follow takes the next remaining start, the shelf started before the book.
        follow(extra, BookShelfActivity.class);

        // The lock menu asks for the password twice, and both fields must hold it.
        longPress(shelf, 0, shelf.getString(R.string.dialog_book_lock));
        type(alert(), R.id.input_lock_password, "4321");
        type(alert(), R.id.input_lock_password_confirm, "4321");
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        extra = run(shortcut);
        // With the book locked, the shortcut leads to the shelf instead of LoadActivity, and the
        // shelf carries the book in its lockBook extra.
        BookShelfActivity asking = follow(extra, BookShelfActivity.class);
        assertEquals("alpha", ((DownloadDTO) asking.getIntent().getParcelableExtra("lockBook")).getBook_num());
        AlertDialog unlock = alert();
        assertEquals(asking.getString(R.string.dialog_require_lock_password_for_next), message(unlock));
        type(unlock, R.id.input_lock_password, "4321");
        // The right password lets the shelf start LoadActivity.
        press(unlock, DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoadActivity.class.getName(), shadowOf(asking).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anExpiredRentalShowsItsMessageAndADeletedBookSaysSo() throws Exception {
        launch();
        // A rental order reply with an expire date long past and no series number.
        putOrdered(new JSONArray().put(orderedBook("R1", "001", "Rented", "Writer", "", "rental", "2001-01-01 00:00:00")), null);
        // An empty file at the download location, plus a download time and file path, gives the
        // shelf a row 0 for the rental that can be pinned.
        File file = new File(BookPlayer.getInstance().getPreference().getBookFileDownloadLocation(), "R1.epub");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        DownloadDTO rented = library().findBook("R1");
        rented.setDownload_time(BookPlayer.dateString(new Date()));
        rented.setFile_name(file.getPath());
        library().updateDownloadTimeAndFilePath(rented);
        BookShelfActivity shelf = launch();
        Intent shortcut = pin(shelf, 0);

        ExtraShortcutActivity extra = run(shortcut);
        assertEquals(extra.getString(R.string.dialog_book_b2c_expired), ShadowToast.getTextOfLatestToast());
        follow(extra, BookShelfActivity.class);

        // Deleting the book leaves its pinned shortcut in place, so running the shortcut again
        // reaches the deleted-book message.
        longPress(shelf, 0, shelf.getString(R.string.dialog_bookshelf_book_delete));
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        extra = run(shortcut);
        assertEquals(extra.getString(R.string.dialog_book_deleted), ShadowToast.getTextOfLatestToast());
        follow(extra, BookShelfActivity.class);
    }
}
