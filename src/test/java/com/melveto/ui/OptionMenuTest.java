/*
 * Exercises the shelf's sort-and-view dialog: every choice opens the toolbar's option menu, clicks
 * a row of the dialog and settles, then checks the stored preference and the shelf's order or
 * adapter. Author and title sorting reorder the books, grid or list swaps the adapter and survives
 * a relaunch, and inside a series the volume order flips while the dialog survives the shelf being
 * recreated.
 */
package com.melveto.ui;

import static com.melveto.ui.ShelfSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.melveto.digitallibrary.R;
import com.melveto.mylibrary.Sort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The sort and view dialog (OptionMenuFragment) from the shelf's toolbar. */
@RunWith(RobolectricTestRunner.class)
public class OptionMenuTest {

    private static void choose(BookShelfActivity shelf, int row) throws InterruptedException {
        menu(shelf, R.id.bookshelf_menu_option);
        OptionMenuFragment option = fragment(shelf, OptionMenuFragment.class);
        option.getDialog().findViewById(row).performClick();
        settle();
        // Clicking a row closes the dialog, so after settling the fragment is no longer added.
        assertFalse(option.isAdded());
    }

    @Test
    public void sortAndViewChoicesPersistAndReorderTheList() throws Exception {
        // The first launch comes before the imports and the second shows the imported books.
        launch();
        importFile(writeEpub("alpha.epub", "Alpha Book", "Zed", "Pub House"));
        importFile(writeEpub("beta.epub", "Beta Book", "Amy", "Pub House"));
        BookShelfActivity shelf = launch();

        choose(shelf, R.id.author_order_check);
        assertEquals(Sort.AUTHOR, stored().getDefaultSort());
        // Author order puts Amy before Zed, so Beta comes first; title order brings Alpha back to
        // the top.
        assertEquals(Arrays.asList("beta/Beta Book", "alpha/Alpha Book"), titles(shelf));
        choose(shelf, R.id.title_order_check);
        assertEquals(Sort.TITLE, stored().getDefaultSort());
        assertEquals(Arrays.asList("alpha/Alpha Book", "beta/Beta Book"), titles(shelf));

        choose(shelf, R.id.grid_type_check);
        // The grid is stored as 1 and the list as 0, and each swaps the shelf's adapter class.
        assertEquals(1, stored().getIsListOrThumnail());
        assertEquals(BookGridAdapter.class, rows(shelf).getAdapter().getClass());
        shelf = launch();
        assertEquals(BookGridAdapter.class, rows(shelf).getAdapter().getClass());
        menu(shelf, R.id.bookshelf_menu_option);
        View dialog = fragment(shelf, OptionMenuFragment.class).getDialog().getWindow().getDecorView();
        // The reopened dialog marks the current choices, grid view and title order.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.grid_type_check_img).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.title_order_check_img).getVisibility());
        dialog.findViewById(R.id.list_type_check).performClick();
        settle();
        assertEquals(0, stored().getIsListOrThumnail());
        assertEquals(BookListAdapter.class, rows(shelf).getAdapter().getClass());
    }

    @Test
    public void insideASeriesTheVolumeOrderTurnsAndTheDialogOutlivesRecreation() throws Exception {
        launch();
        putSeriesAndSerial();
        ActivityController<BookShelfActivity> screen = Robolectric.buildActivity(BookShelfActivity.class, new Intent()).setup();
        BookShelfActivity shelf = screen.get();
        // Clicking the first row opens the series, so the dialog's split-order rows apply.
        row(shelf, 0).performClick();

        choose(shelf, R.id.split_order_desc_check);
        assertEquals(Sort.SERIAL_DESC, stored().getDefaultSerialSort());
        // One descending choice sets both the serial and the series sort.
        assertEquals(Sort.SERIES_DESC, stored().getDefaultSeriesSort());
        assertEquals(Arrays.asList("Saga Two", "Saga One"), titles(shelf));
        choose(shelf, R.id.split_order_asc_check);
        assertEquals(Arrays.asList("Saga One", "Saga Two"), titles(shelf));

        menu(shelf, R.id.bookshelf_menu_option);
        View dialog = fragment(shelf, OptionMenuFragment.class).getDialog().getWindow().getDecorView();
        // Author order is hidden inside a series.
        assertEquals(View.GONE, dialog.findViewById(R.id.author_order_check).getVisibility());
        // Turning the device recreates the shelf with the dialog still open.
        shelf = screen.recreate().get();
        // Settling after recreate lets the restored dialog fragment attach before it is looked up.
        settle();
        OptionMenuFragment option = fragment(shelf, OptionMenuFragment.class);
        assertTrue(option.getDialog().isShowing());
        option.getDialog().findViewById(R.id.split_order_desc_check).performClick();
        settle();
        // A choice made in the restored dialog still reorders the recreated shelf.
        assertEquals(Arrays.asList("Saga Two", "Saga One"), titles(shelf));
    }
}
