package com.melveto.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melveto.StartTest;
import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.mylibrary.MyLibraryManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Shared steps of the shelf tests: books the test writes and imports through UserFileInputActivity
 * or puts in through the MyLibraryManager calls the program makes with a store reply, the
 * launcher, and the shelf's views as a user touches them.
 */
final class ShelfSupport {
    private ShelfSupport() {}

    /** Runs the launcher (StartTest.start) on a device whose shared storage is mounted. */
    static BookShelfActivity launch() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return (BookShelfActivity) StartTest.start(new Intent(Intent.ACTION_MAIN));
    }

    /** The settings as stored, as the app reads them at its next start. */
    static Preference stored() {
        return new Preference(RuntimeEnvironment.getApplication());
    }

    /** The settings screen as the shelf's menu opens it. */
    static ActivityController<AppSettingActivity> settingsFrom(BookShelfActivity shelf) throws InterruptedException {
        menu(shelf, R.id.bookshelf_menu_setting);
        ActivityController<AppSettingActivity> settings = Robolectric.buildActivity(AppSettingActivity.class, startedForResult(shelf).intent).setup();
        settle();
        return settings;
    }

    static MyLibraryManager library() {
        return BookPlayer.getInstance().getMyLibraryManager();
    }

    /** Writes a small EPUB (container, OPF with title, creator and publisher, one chapter) into the storage root. */
    static File writeEpub(String fileName, String title, String creator, String publisher) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), fileName);
        file.getParentFile().mkdirs();
        String[][] entries = {
                {"mimetype", "application/epub+zip"},
                {"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                        + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
                {"OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
                        + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:creator>" + creator
                        + "</dc:creator><dc:publisher>" + publisher + "</dc:publisher></metadata>"
                        + "<manifest><item id=\"ch1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                        + "<spine><itemref idref=\"ch1\"/></spine></package>"},
                {"OEBPS/ch1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>" + title + "</p></body></html>"},
        };
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return file;
    }

    /** Opens the file browser on the storage root and taps the file's row. */
    static UserFileInputActivity importFile(File file) {
        UserFileInputActivity browser = Robolectric.buildActivity(UserFileInputActivity.class, new Intent()).setup().get();
        tapFileRow(browser, file.getName());
        return browser;
    }

    static void tapFileRow(UserFileInputActivity browser, String name) {
        ListView list = browser.findViewById(R.id.fileList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** One book of a store order reply, in the fields MyLibraryManager.makeDownloadBook reads. */
    static JSONObject orderedBook(String bookNum, String split, String title, String author, String seriesNum,
                                  String serviceType, String expireDate) throws JSONException {
        JSONObject book = new JSONObject();
        book.put("service_type", serviceType).put("user_num", "u1").put("order_num", "1").put("book_num", bookNum)
                .put("title", title).put("subtitle", "").put("split_num", split).put("name", title)
                .put("author", author).put("publisher", "House").put("expire_date", expireDate).put("series_num", seriesNum)
                .put("file_type", "E").put("series_title", "Saga").put("cover_book_num", "S100").put("download_yn", "Y")
                .put("series_count", split);
        return book;
    }

    /** One episode of a serial in a store order reply, as makeDownloadSerial and makeSerialSplit read it. */
    static JSONObject orderedEpisode(String serialNum, int count) throws JSONException {
        JSONObject episode = new JSONObject();
        episode.put("serial_num", serialNum).put("user_num", "u1").put("order_num", "2").put("title", "Serial Story")
                .put("author", "Writer").put("publisher", "House").put("serialcount", "" + count)
                .put("split_num", "00" + count).put("file_type", "E").put("name", "Episode " + count).put("download_yn", "Y");
        return episode;
    }

    /** Stores an order reply's books and serial episodes as InitActivity.webDown does. */
    static void putOrdered(JSONArray books, JSONArray episodes) {
        if (books != null)
            library().putMyLibraryBook(books);
        if (episodes != null)
            library().putMyLibrarySerial(episodes);
    }

    /** A two-volume series "Saga" (Saga One, Saga Two) and a two-episode serial "Serial Story". */
    static void putSeriesAndSerial() throws JSONException {
        putOrdered(new JSONArray().put(orderedBook("B1", "001", "Saga One", "Writer", "S1", "buy", ""))
                        .put(orderedBook("B2", "002", "Saga Two", "Writer", "S1", "buy", "")),
                new JSONArray().put(orderedEpisode("SR1", 1)).put(orderedEpisode("SR1", 2)));
    }

    /** The book list (the fragment's root view, which the &lt;fragment&gt; tag gives the fragment's id), laid out. */
    static RecyclerView rows(Activity shelf) {
        RecyclerView list = (RecyclerView) ((BookShelfActivity) shelf).getBookListFragment().getView();
        layout(list, 1080, 20000);
        return list;
    }

    static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** Scrolls the list to the row at position and returns that row's view. */
    static View row(Activity shelf, int position) {
        RecyclerView list = rows(shelf);
        list.scrollToPosition(position);
        rows(shelf);
        View row = list.getLayoutManager().findViewByPosition(position);
        assertNotNull("row " + position, row);
        return row;
    }

    /** The first text line of every row, as shown. */
    static List<String> titles(Activity shelf) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows(shelf).getAdapter().getItemCount(); i++)
            titles.add(((TextView) row(shelf, i).findViewById(R.id.row_text)).getText().toString());
        return titles;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String title(Activity shelf) {
        return String.valueOf(((Toolbar) shelf.findViewById(R.id.bookshelf_toolbar)).getTitle());
    }

    /** Picks an entry of the shelf's toolbar menu. */
    static void menu(Activity shelf, int id) throws InterruptedException {
        ((Toolbar) shelf.findViewById(R.id.bookshelf_toolbar)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void press(AlertDialog dialog, int which) throws InterruptedException {
        dialog.getButton(which).performClick();
        settle();
    }

    /** Long-presses a row and picks the menu entry with this label. */
    static void longPress(Activity shelf, int position, String label) throws InterruptedException {
        row(shelf, position).performLongClick();
        settle();
        ListView entries = alert().getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (label.equals(((Map<?, ?>) entries.getAdapter().getItem(i)).get("text"))) {
                entries.performItemClick(entries.getAdapter().getView(i, null, entries), i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + label);
    }

    /** Types into a dialog's field. */
    static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        for (Fragment fragment : ((BookShelfActivity) activity).getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return type.cast(fragment);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The drawer's shelf list, laid out. */
    static RecyclerView drawer(Activity shelf) {
        RecyclerView list = shelf.findViewById(R.id.drawerList);
        layout(list, 800, 3000);
        return list;
    }

    static List<String> shelfNames(Activity shelf) {
        List<String> names = new ArrayList<>();
        RecyclerView list = drawer(shelf);
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return names;
    }

    /** Adds a shelf through the drawer's add row and its name dialog. */
    static void addShelf(Activity shelf, String name) throws InterruptedException {
        shelf.findViewById(R.id.addRow).performClick();
        settle();
        NaviBookAddDialogFragment dialog = fragment(shelf, NaviBookAddDialogFragment.class);
        type(dialog.getDialog(), R.id.bookshelf_name, name);
        dialog.getDialog().findViewById(R.id.ok_btn).performClick();
        settle();
    }

    /** Taps the drawer row of this shelf. */
    static void selectShelf(Activity shelf, String name) throws InterruptedException {
        drawer(shelf).getChildAt(shelfNames(shelf).indexOf(name)).findViewById(R.id.navi_row).performClick();
        settle();
    }

    /** Sends one touch event to a view, as the screen does. */
    static void touch(View view, int action, float x, float y, long downTime, long time) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A quick horizontal swipe across the book list, right to left when dx is negative. */
    static void swipe(Activity shelf, int dx) throws InterruptedException {
        RecyclerView list = rows(shelf);
        long down = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, 540, 200, down, down);
        for (int step = 1; step <= 5; step++)
            touch(list, MotionEvent.ACTION_MOVE, 540 + dx * step / 5f, 205, down, down + step * 10);
        touch(list, MotionEvent.ACTION_UP, 540 + dx, 205, down, down + 60);
        settle();
    }

    static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /**
     * The next screen started for a result. Robolectric also lists it among the plain starts, so
     * it is taken off that list too.
     */
    static IntentForResult startedForResult(Activity from) {
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing started for a result", started);
        shadowOf(from).getNextStartedActivity();
        return started;
    }

    /** The next screen the activity started, built with the intent it sent. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), next);
        if (!type.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("started " + next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
