/*
 * Drives the home-screen widget against the app's library. Each test imports books, marks them
 * read at set times, binds a widget id to WidgetProvider and reads back as text the list the home
 * screen would show. The first test configures the widget through WidgetConfigActivity and follows
 * a row tap to LoadActivity. The second writes the theme straight into the WidgetConfig
 * preferences and sends an update broadcast. Both call launch() before touching the library.
 */
package com.melveto.ui;

import static com.melveto.ui.ShelfSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.digitallibrary.R;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.widget.WidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The home-screen widget. The home screen (Robolectric's AppWidgetManager with the stand-in
 * shadows of stubs/shadows) binds a widget id and opens WidgetConfigActivity; WidgetProvider builds
 * the RemoteViews, WidgetService/WidgetFactory fill its list, and a row tap starts the list's
 * template intent filled in by the row.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Binding, the preference keys and the view lookup all use this id, so it must match in each
     * step.
     */
    private static final int WIDGET = 7;

    /** Marks a book as read, as the reader does when it closes it. */
    private static void read(String bookNum, String progress, long when) {
        DownloadDTO book = library().findBook(bookNum);
        book.setLast_read_time(BookPlayer.dateString(new Date(when)));
        book.setRead_progress(progress);
        // Both fields are saved in one update. The tests space the times 100,000,000,000 ms apart,
        // so gamma is newest, then beta, then alpha.
        library().updateDownloadLastReadTimeAndReadProgress(book);
    }

    /** The widget's list as the home screen shows it. */
    private static ListView widgetList() {
        Context app = RuntimeEnvironment.getApplication();
        ListView list = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(WIDGET).findViewById(R.id.widget_list);
        // A ListView creates row views only during layout, so without this pass getChildCount
        // would be zero and no rows would be read.
        layout(list, 800, 2000);
        return list;
    }

    private static List<String> widgetRows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Only rows laid out as children are read, each as the title, a space and the progress
        // text, for example gamma/gamma title 99%.
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.widget_item_title)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.widget_item_progress_text)).getText());
        return rows;
    }

    @Test
    public void configuredWidgetListsReadBooksAndARowTapOpensTheBook() throws Exception {
        launch();
        for (String name : new String[] {"alpha", "beta", "gamma"})
            importFile(writeEpub(name + ".epub", name + " title", "Writer", "House"));
        read("alpha", "42.5", 1_000_000_000_000L);
        read("beta", "10", 1_100_000_000_000L);
        read("gamma", "99", 1_200_000_000_000L);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(WIDGET, new ComponentName(app, WidgetProvider.class));

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(new ComponentName(app, WidgetConfigActivity.class));
        configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET);
        WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class, configure).setup().get();
        // The list size starts at 5. The three taps on the down button take it to 2, which is why
        // only two books appear below.
        assertEquals("5", text(config, R.id.widget_list_size_text));
        config.findViewById(R.id.widget_config_theme_white).performClick();
        for (int i = 0; i < 3; i++)
            config.findViewById(R.id.widget_list_size_down).performClick();
        ((SeekBar) config.findViewById(R.id.widget_opacity)).setProgress(40);
        // Seek position 40 is shown and stored as 50, so the opacity is not the raw bar position.
        assertEquals("50%", text(config, R.id.widget_opacity_text));
        config.findViewById(R.id.widget_config_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(WIDGET, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // The white theme is stored as 2, under a key that ends with the widget id.
        assertEquals(2, app.getSharedPreferences("WidgetConfig", 0).getInt("widgetTheme:" + WIDGET, 0));
        assertEquals(50, app.getSharedPreferences("WidgetConfig", 0).getInt("widgetOpacity:" + WIDGET, 0));

        // The white theme, the two most recently read books, newest first.
        ListView list = widgetList();
        assertEquals(List.of("gamma/gamma title 99%", "beta/beta title 10%"), widgetRows(list));
        // This is the title colour of the white theme. The second test expects the same value
        // after writing theme 2 directly.
        assertEquals(0xff222222, ((TextView) list.getChildAt(0).findViewById(R.id.widget_item_title)).getCurrentTextColor());

        // Row 1 is beta, the second newest. The tap starts the row-filled intent naming
        // ExtraShortcutActivity with target 1 and the book number, and that activity then forwards
        // to LoadActivity.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExtraShortcutActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals(1, tapped.getIntExtra("shortcutTarget", 0));
        assertEquals("beta", tapped.getStringExtra("shortcutBookNum"));
        ExtraShortcutActivity extra = Robolectric.buildActivity(ExtraShortcutActivity.class, tapped).setup().get();
        Intent open = shadowOf(extra).getNextStartedActivity();
        assertEquals(LoadActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("beta", ((DownloadDTO) open.getParcelableExtra("book")).getBook_num());
    }

    @Test
    public void anUpdateKeepsTheWidgetsSettingsAndLockedBooksLeaveTheList() throws Exception {
        launch();
        importFile(writeEpub("alpha.epub", "Alpha Book", "Writer", "House"));
        importFile(writeEpub("beta.epub", "Beta Book", "Writer", "House"));
        read("alpha", "42.5", 1_000_000_000_000L);
        read("beta", "10", 1_100_000_000_000L);
        Context app = RuntimeEnvironment.getApplication();
        // The theme is written before the id is bound, so it is the update broadcast that must
        // pick it up.
        app.getSharedPreferences("WidgetConfig", 0).edit().putInt("widgetTheme:" + WIDGET, 2).commit();
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(WIDGET, new ComponentName(app, WidgetProvider.class));
        DownloadDTO beta = library().findBook("beta");
        // Saving a lock password is what takes beta off the widget's list.
        beta.setLock_password("4321");
        library().updateLockPassword(beta);

        // The home screen's periodic update broadcast.
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(app, WidgetProvider.class));
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {WIDGET});
        app.sendBroadcast(update);
        settle();
        ListView list = widgetList();
        // Progress 42.5 shows as 42%, so the fraction is dropped rather than rounded. The empty
        // view stays hidden because a row is left.
        assertEquals(List.of("alpha/Alpha Book 42%"), widgetRows(list));
        assertEquals(0xff222222, ((TextView) list.getChildAt(0).findViewById(R.id.widget_item_title)).getCurrentTextColor());
        assertEquals(View.GONE, list.getEmptyView().getVisibility());
    }
}
