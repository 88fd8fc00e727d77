/*
 * Drives the shelf drawer on Robolectric by touching its views. Each test launches once, imports a
 * written EPUB and launches again, so the shelf under test lists that book. It then adds, renames,
 * drags, selects and deletes shelves. The drawer rows are checked through ShelfSupport, and the
 * stored order through storedOrder, which leaves the default shelf out. The second test checks
 * that a taken name raises an alert and that a deleted shelf's books go back to shelf id 0.
 */
package com.melveto.ui;

import static com.melveto.ui.ShelfSupport.*;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.digitallibrary.R;
import com.melveto.mylibrary.dto.BookshelfDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The shelves of the drawer (NaviDrawFragment, NaviDrawAdapter, NaviBookAddDialogFragment) and the swipe between them. */
@RunWith(RobolectricTestRunner.class)
public class ShelvesTest {

    /**
     * Reads the stored shelves in the order getBookshelfList(0, 10) returns them. The drawer shows
     * one more name at its head, the default shelf, which this list never holds.
     */
    private static List<String> storedOrder() {
        List<String> names = new ArrayList<>();
        for (BookshelfDTO shelf : library().getBookshelfList(0, 10))
            names.add(shelf.getName());
        return names;
    }

    /** Long-presses a drawer row and drags it up by two rows' height, as a finger does. */
    private static void drag(BookShelfActivity shelf, int position) throws InterruptedException {
        // The finger moves two rows' height. The caller that drags position 3 expects that row to
        // end only one place higher.
        int rowsUp = 2;
        RecyclerView list = drawer(shelf);
        View row = list.getChildAt(position);
        // x stays at 50, so every move is vertical, and y is the row's centre, so the press lands
        // on that row.
        float x = 50, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, x, y, down, down);
        // Moving the clock a second past the down event and idling the looper lets the long-press
        // timeout pass before any move, so the row is held rather than scrolled.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        ShadowLooper.idleMainLooper();
        long time = SystemClock.uptimeMillis();
        // Ten moves, each a fifth of a row and 16 ms apart. After each one, drawer() lays the list
        // out again and the looper runs, so the held row follows every step.
        for (int step = 1; step <= rowsUp * 5; step++) {
            touch(list, MotionEvent.ACTION_MOVE, x, y - step * row.getHeight() / 5f, down, time + step * 16);
            drawer(shelf);
            ShadowLooper.idleMainLooper();
        }
        // The release comes at the full two-row offset. The clock advance and settle let the drop
        // finish before storedOrder reads the result.
        touch(list, MotionEvent.ACTION_UP, x, y - rowsUp * row.getHeight(), down, time + rowsUp * 100);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        settle();
    }

    @Test
    public void drawerAddsRenamesReordersSelectsAndDeletesShelvesAndASwipeMovesOn() throws Exception {
        // The first launch runs the app's start-up before the import. The second launch is the
        // shelf the test uses.
        launch();
        importFile(writeEpub("alpha.epub", "Alpha Book", "Ann Author", "Pub House"));
        BookShelfActivity shelf = launch();

        addShelf(shelf, "Novels");
        addShelf(shelf, "Essays");
        addShelf(shelf, "Poems");
        // The default shelf heads the drawer, followed by the added shelves in the order they were
        // added.
        assertEquals(Arrays.asList("기본책장", "Novels", "Essays", "Poems"), shelfNames(shelf));

        selectShelf(shelf, "Novels");
        assertEquals("Novels", title(shelf));
        assertEquals("Novels", BookPlayer.getInstance().getPreference().getBookshelfName());
        // A new shelf is empty, because the imported book stays on the default shelf.
        assertEquals(0, rows(shelf).getAdapter().getItemCount());
        // A negative dx swipes right to left and moves on to the next shelf, Novels to Essays. The
        // two positive swipes step back through Novels to the default shelf.
        swipe(shelf, -250);
        assertEquals("Essays", title(shelf));
        swipe(shelf, 250);
        swipe(shelf, 250);
        assertEquals("기본책장", title(shelf));
        assertEquals(Arrays.asList("alpha/Alpha Book"), titles(shelf));
        // The swipe wraps round at both ends.
        swipe(shelf, 250);
        assertEquals("Poems", title(shelf));
        swipe(shelf, -250);
        assertEquals("기본책장", title(shelf));

        // editRow puts the drawer in edit mode and shows each row's edit button. Child 2 is
        // Essays, after the default shelf and Novels.
        shelf.findViewById(R.id.editRow).performClick();
        assertEquals(View.VISIBLE, drawer(shelf).getChildAt(2).findViewById(R.id.edit_btn).getVisibility());
        drawer(shelf).getChildAt(2).findViewById(R.id.edit_btn).performClick();
        settle();
        NaviBookAddDialogFragment rename = fragment(shelf, NaviBookAddDialogFragment.class);
        assertEquals("Essays", ((android.widget.TextView) rename.getDialog().findViewById(R.id.bookshelf_name)).getText().toString());
        type(rename.getDialog(), R.id.bookshelf_name, "Memoirs");
        rename.getDialog().findViewById(R.id.ok_btn).performClick();
        settle();
        // The rename keeps the shelf in its place in the stored order.
        assertEquals(Arrays.asList("Novels", "Memoirs", "Poems"), storedOrder());

        shelf.findViewById(R.id.editRow).performClick();
        // Position 3 is Poems, the last drawer row.
        drag(shelf, 3);
        assertEquals(Arrays.asList("Novels", "Poems", "Memoirs"), storedOrder());
        assertEquals(Arrays.asList("기본책장", "Novels", "Poems", "Memoirs"), shelfNames(shelf));

        selectShelf(shelf, "Poems");
        shelf.findViewById(R.id.editRow).performClick();
        // Child 2 is now Poems, which is also the current shelf.
        drawer(shelf).getChildAt(2).findViewById(R.id.delete_btn).performClick();
        settle();
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Novels", "Memoirs"), storedOrder());
        // The current shelf is gone, so the default shelf is shown.
        assertEquals("기본책장", title(shelf));
        assertEquals(Arrays.asList("alpha/Alpha Book"), titles(shelf));
    }

    @Test
    public void aTakenNameIsRefusedAndBooksOfADeletedShelfReturnToTheDefault() throws Exception {
        launch();
        importFile(writeEpub("alpha.epub", "Alpha Book", "Ann Author", "Pub House"));
        BookShelfActivity shelf = launch();
        addShelf(shelf, "Novels");
        // The second add with the same name raises the alert. Pressing its button leaves the name
        // dialog open, so the test dismisses that dialog itself.
        addShelf(shelf, "Novels");
        assertEquals("동일한 책장명이 있습니다", message(alert()));
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        fragment(shelf, NaviBookAddDialogFragment.class).dismiss();
        settle();
        assertEquals(Arrays.asList("Novels"), storedOrder());

        // In the shelf's edit mode, tapping row 0 selects the book, and the move button followed
        // by a drawer row sends it to that shelf.
        menu(shelf, R.id.bookshelf_menu_edit);
        row(shelf, 0).performClick();
        shelf.findViewById(R.id.bookshelf_move_btn).performClick();
        selectShelf(shelf, "Novels");
        // Shelf id 0 counts the default shelf's books.
        assertEquals(0, library().getBookCount(0));
        assertEquals(1, library().getBookCount(library().getBookshelf("Novels").getId()));

        selectShelf(shelf, "기본책장");
        shelf.findViewById(R.id.editRow).performClick();
        // Child 1 is Novels, the only added shelf.
        drawer(shelf).getChildAt(1).findViewById(R.id.delete_btn).performClick();
        settle();
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, library().getBookCount(0));
        assertEquals(Arrays.asList("기본책장"), shelfNames(shelf));
    }
}
