/*
 * Checks the menu that a long press opens on a shelf book: book info, pinning a launcher shortcut,
 * locking, unlocking and deleting. Each test launches the shelf, imports EPUB files written on the
 * spot, then launches the shelf again and drives that second instance so the imported books are
 * listed. Results are read back from the library store, the shortcut manager, toasts and the row
 * texts.
 */
package com.melveto.ui;

import static com.melveto.ui.ShelfSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melveto.digitallibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The long-press menu of a shelf book (BookListFragment.openDialogBookLongClick). */
@RunWith(RobolectricTestRunner.class)
public class BookLongPressTest {

    @Test
    public void longPressPinsAShortcutLocksUnlocksShowsInfoAndDeletes() throws Exception {
        launch();
        importFile(writeEpub("alpha.epub", "Alpha Book", "Ann Author", "Pub House"));
        importFile(writeEpub("beta.epub", "Beta Book", "Bob", "Pub House"));
        BookShelfActivity shelf = launch();

        // The info dialog labels the book as file name, slash, title: the same label the row and
        // the pinned shortcut use.
        longPress(shelf, 0, shelf.getString(R.string.dialog_book_info));
        assertTrue(message(alert()).contains("alpha/Alpha Book"));
        assertTrue(message(alert()).contains("Ann Author"));
        press(alert(), DialogInterface.BUTTON_POSITIVE);

        longPress(shelf, 0, shelf.getString(R.string.dialog_book_add_shortcut));
        List<ShortcutInfo> pinned = shelf.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("alpha/Alpha Book", pinned.get(0).getShortLabel().toString());
        Intent shortcut = pinned.get(0).getIntent();
        assertEquals(IntentActivity.class.getName(), shortcut.getComponent().getClassName());
        // The pinned shortcut's intent goes to IntentActivity, not the reader, and carries target
        // 1 and the book number.
        assertEquals(1, shortcut.getIntExtra("shortcutTarget", 0));
        assertEquals("alpha", shortcut.getStringExtra("shortcutBookNum"));

        longPress(shelf, 0, shelf.getString(R.string.dialog_book_lock));
        AlertDialog lock = alert();
        // A confirmation that differs from the password must raise a toast and keep the dialog
        // open, with nothing stored.
        type(lock, R.id.input_lock_password, "4321");
        type(lock, R.id.input_lock_password_confirm, "4322");
        press(lock, DialogInterface.BUTTON_POSITIVE);
        assertEquals(shelf.getString(R.string.dialog_different_lock_password), ShadowToast.getTextOfLatestToast());
        assertTrue(lock.isShowing());
        // Only the confirmation is retyped. A match closes the dialog, stores the password on the
        // book record and shortens the row title to its first three characters plus an ellipsis.
        type(lock, R.id.input_lock_password_confirm, "4321");
        press(lock, DialogInterface.BUTTON_POSITIVE);
        assertFalse(lock.isShowing());
        assertEquals("4321", library().findBook("alpha").getLock_password());
        assertEquals("alp...", ((TextView) row(shelf, 0).findViewById(R.id.row_text)).getText().toString());

        // A locked book asks for its password before it opens.
        row(shelf, 0).performClick();
        // Clicking a locked row raises the password dialog instead of opening the book. A wrong
        // password keeps the dialog open with a toast, and the right one starts the loader.
        settle();
        AlertDialog unlock = alert();
        type(unlock, R.id.input_lock_password, "1111");
        press(unlock, DialogInterface.BUTTON_POSITIVE);
        assertEquals(shelf.getString(R.string.dialog_incorrect_lock_password), ShadowToast.getTextOfLatestToast());
        assertTrue(unlock.isShowing());
        type(unlock, R.id.input_lock_password, "4321");
        press(unlock, DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoadActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());

        // Removing the lock asks for the password once, stores an empty string as the lock and
        // restores the full row title.
        longPress(shelf, 0, shelf.getString(R.string.dialog_book_lock_cancel));
        type(alert(), R.id.input_lock_password, "4321");
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("", library().findBook("alpha").getLock_password());
        assertEquals("alpha/Alpha Book", ((TextView) row(shelf, 0).findViewById(R.id.row_text)).getText().toString());

        // Row 1 is beta. The delete prompt begins with its title in angle brackets, and confirming
        // removes the record and leaves one row.
        longPress(shelf, 1, shelf.getString(R.string.dialog_bookshelf_book_delete));
        assertTrue(message(alert()).startsWith("<beta/Beta Book>"));
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertNull(library().findBook("beta"));
        assertEquals(1, rows(shelf).getAdapter().getItemCount());
    }

    @Test
    public void launcherWithoutPinnedShortcutsIsToldSoAndBooksInEditModeHaveNoMenu() throws Exception {
        launch();
        importFile(writeEpub("alpha.epub", "Alpha Book", "Ann Author", "Pub House"));
        BookShelfActivity shelf = launch();
        // Turns off pin support on the shadow shortcut manager, so the shortcut item must show the
        // not-supported toast and pin nothing.
        shadowOf(shelf.getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(false);

        longPress(shelf, 0, shelf.getString(R.string.dialog_book_add_shortcut));
        assertEquals(shelf.getString(R.string.dialog_not_support_device), ShadowToast.getTextOfLatestToast());
        assertTrue(shelf.getSystemService(ShortcutManager.class).getPinnedShortcuts().isEmpty());

        // Keeps the latest dialog from before edit mode. In edit mode a long press is consumed but
        // must open no dialog, so the latest dialog is still this one.
        AlertDialog before = alert();
        menu(shelf, R.id.bookshelf_menu_edit);
        assertTrue(row(shelf, 0).performLongClick());
        assertEquals(before, alert());
    }
}
