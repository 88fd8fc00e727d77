/*
 * Shared steps for the reader tests: preparing the app's folders, writing a sample EPUB, filling
 * the library with a series, importing a file through the file list, opening a book from the shelf
 * and touching the viewer. `importFolder` runs the first-start jobs and is called before books are
 * written or the shelf opens. Shelf taps lead through LoadActivity to an Epub30ViewerActivity,
 * whose document the singleton BookPlayer holds for `document` and `find`. The class has only
 * static members and a private constructor. `settle` and `settleUntil` advance the main looper and
 * sleep in real time, so background threads can finish and their posted results run.
 */
package com.melveto.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.digitallibrary.R;
import com.melveto.epubreader.EpubDocument;
import com.melveto.epubreader.ObjectInfo;
import com.melveto.hyoyeon.job.InitExtractFont;
import com.melveto.hyoyeon.job.PreInit;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.MyLibraryManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The reader tests' shared steps: an EPUB the run writes (three chapters, a nav TOC, a web link,
 * a footnote, an image), put on the shelf through UserFileInputActivity, opened by a tap on the
 * shelf through LoadActivity, and touches on the viewer.
 */
final class ReaderTestSupport {
    /**
     * The address c1's first link points to, compared by the link tests.
     */
    static final String WEB_LINK = "http://www.example.com/";

    private ReaderTestSupport() {
    }

    /**
     * The library as the server's book list puts a series of volumes in it; the first `files`
     * volumes downloaded (written by the run).
     */
    static void series(int volumes, int files) throws Exception {
        // The JSON rows are shaped like the server's book list: series S1 with cover v1, and
        // series_count i for volume i.
        File dir = importFolder();
        JSONArray books = new JSONArray();
        for (int i = 1; i <= volumes; i++) {
            books.put(new JSONObject().put("service_type", "buy").put("user_num", "u1").put("order_num", "7")
                    .put("book_num", "v" + i).put("title", "Volume " + i).put("subtitle", "").put("split_num", "00")
                    .put("name", "Volume " + i).put("author", "A Writer").put("publisher", "A House")
                    .put("expire_date", "2099-12-31 00:00:00").put("order_time", "2024-01-01 00:00:00")
                    .put("series_num", "S1").put("series_title", "The Series").put("cover_book_num", "v1")
                    .put("series_count", String.valueOf(i)).put("file_type", "U"));
        }
        MyLibraryManager library = BookPlayer.getInstance().getMyLibraryManager();
        library.putMyLibraryBook(books);
        // After `putMyLibraryBook`, the series row is found by its number, and each of the first
        // `files` volumes is looked up by series id, type "U" and index. Each one gets a written
        // EPUB path and a download time. With `files` 0, no volume file is written.
        DownloadDTO series = library.findDownloadSeries("S1");
        for (int i = 1; i <= files; i++) {
            SeriesDTO volume = library.findSeries(series.getId(), "U", i, 0);
            volume.setFile_name(writeEpub(dir, "v" + i + ".epub", "Volume " + i).getAbsolutePath());
            volume.setDownload_time("2024-01-02 00:00:00");
            library.updateSeriesDownloadTimeAndFilePath(volume);
        }
    }

    /** The first-start steps InitActivity runs (device key, book and cover folders, fonts). */
    static File importFolder() throws Exception {
        // PreInit runs before InitExtractFont, as the start does. `mkdirs` leaves an existing
        // import folder as it is.
        new PreInit().doProcess();
        new InitExtractFont().doProcess();
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "import");
        dir.mkdirs();
        return dir;
    }

    /**
     * Writes the sample book: chapters c1..c3 of a dozen paragraphs; c1 opens with a web link, a
     * link to c3, a footnote reference and an image; the nav TOC lists c1, c2#two, c2#later, c3.
     */
    static File writeEpub(File dir, String name, String title) throws IOException {
        // Twelve paragraphs long enough to wrap, so each chapter fills several pages.
        StringBuilder filler = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            filler.append("<p>Paragraph ").append(i).append(" of plain words that fill the page line after line until it wraps.</p>");
        }
        String head = "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><head><title>t</title></head><body>";
        // Pairs of entry path and text, written in this order. mimetype comes first, as the EPUB
        // container format expects.
        String[][] entries = {
                {"mimetype", "application/epub+zip"},
                {"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                        + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
                {"OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\">"
                        + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:creator>A Writer</dc:creator>"
                        + "<dc:publisher>A House</dc:publisher></metadata><manifest>"
                        + "<item id=\"nav\" href=\"nav.xhtml\" properties=\"nav\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"c1\" href=\"Text/c1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"c2\" href=\"Text/c2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"c3\" href=\"Text/c3.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"pic\" href=\"Images/pic.png\" media-type=\"image/png\"/>"
                        + "</manifest><spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/><itemref idref=\"c3\"/></spine></package>"},
                {"OEBPS/nav.xhtml", head + "<nav epub:type=\"toc\"><ol><li><a href=\"Text/c1.xhtml\">Chapter One</a></li>"
                        + "<li><a href=\"Text/c2.xhtml#two\">Chapter Two</a><ol><li><a href=\"Text/c2.xhtml#later\">Later</a></li></ol></li>"
                        + "<li><a href=\"Text/c3.xhtml\">Chapter Three</a></li></ol></nav></body></html>"},
                {"OEBPS/Text/c1.xhtml", head + "<h1>One</h1><p><a href=\"" + WEB_LINK + "\">web</a></p><p><a href=\"c3.xhtml#three\">to three</a></p>"
                        + "<p>Note<a epub:type=\"noteref\" href=\"#n1\">1</a></p><p><img src=\"../Images/pic.png\" alt=\"pic\"/></p>"
                        + filler + "<aside epub:type=\"footnote\" id=\"n1\">The footnote of chapter one.</aside></body></html>"},
                {"OEBPS/Text/c2.xhtml", head + "<h1 id=\"two\">Two</h1>" + filler + "<h2 id=\"later\">Later</h2>" + filler + "</body></html>"},
                {"OEBPS/Text/c3.xhtml", head + "<h1 id=\"three\">Three</h1>" + filler + "</body></html>"},
        };
        File file = new File(dir, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            // The image is the only binary entry, a real 30×20 PNG, so the viewer can decode it.
            zip.putNextEntry(new ZipEntry("OEBPS/Images/pic.png"));
            zip.write(png(30, 20));
            zip.closeEntry();
        }
        return file;
    }

    static byte[] png(int width, int height) throws IOException {
        // Encodes a blank RGB image of the given size as PNG bytes in memory.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Puts a book file on the shelf as the reader does: UserFileInputActivity, a tap on the file. */
    static void importThroughFileList(File file) throws InterruptedException {
        // The file list shows the files of the file's parent folder.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserFileInputActivity.class)
                .putExtra("path", file.getParent());
        UserFileInputActivity input = Robolectric.buildActivity(UserFileInputActivity.class, intent).setup().get();
        ListView list = input.findViewById(R.id.fileList);
        // Clicks every item whose text equals the file name. If none matches, nothing is imported
        // and no error is raised here.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (file.getName().equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        settle();
    }

    /** The default shelf, as the start reaches it. */
    static BookShelfActivity shelf() throws InterruptedException {
        // `setup()` takes the shelf through create, start and resume. The settle lets its book
        // list load.
        BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
        settle();
        return shelf;
    }

    /** Opens the shelf's first row (a series or serial), then its entry with this title. */
    static ActivityController<Epub30ViewerActivity> openFromSeries(String title) throws Exception {
        BookShelfActivity shelf = shelf();
        RecyclerView list = (RecyclerView) shelf.getSupportFragmentManager().findFragmentById(R.id.bookshelf_book_list_fragment).getView();
        // A RecyclerView has no row views until it is laid out, so it is measured and laid out at
        // 320×1200 before its children are read.
        list.measure(0, 0);
        list.layout(0, 0, 320, 1200);
        list.getChildAt(0).performClick();
        settle();
        return openFromShelf(shelf, title);
    }

    /** Taps the shelf's row with this title and follows LoadActivity to the viewer it starts. */
    static ActivityController<Epub30ViewerActivity> openFromShelf(BookShelfActivity shelf, String title) throws InterruptedException {
        RecyclerView list = (RecyclerView) shelf.getSupportFragmentManager().findFragmentById(R.id.bookshelf_book_list_fragment).getView();
        list.measure(0, 0);
        list.layout(0, 0, 320, 1200);
        boolean tapped = false;
        // Only the first row whose text contains the title is tapped. With no match, the assertion
        // on the started activity fails.
        for (int i = 0; i < list.getChildCount() && !tapped; i++) {
            if (String.valueOf(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.row_text)).getText()).contains(title)) {
                list.getChildAt(i).performClick();
                tapped = true;
            }
        }
        Intent load = shadowOf(shelf).getNextStartedActivity();
        assertNotNull("the shelf row opens LoadActivity", load);
        assertEquals(LoadActivity.class.getName(), load.getComponent().getClassName());
        Activity loading = Robolectric.buildActivity(LoadActivity.class, load).setup().get();
        // LoadActivity starts the viewer after its background work. `peek` leaves the intent in
        // place for `getNextStartedActivity` to take.
        settleUntil(() -> shadowOf(loading).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(loading).getNextStartedActivity();
        assertNotNull("LoadActivity starts the viewer", viewer);
        ActivityController<Epub30ViewerActivity> controller = Robolectric.buildActivity(Epub30ViewerActivity.class, viewer).setup();
        settle();
        return controller;
    }

    /** Lets background tasks finish and the main looper run what they and the renderer post. */
    static void settle() throws InterruptedException {
        // Twenty rounds of 50 ms looper time plus 20 ms sleep: about 1 s of main-looper time and
        // 400 ms of real time for background threads.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Settles until a background task's result is there (at most 20 s). */
    static void settleUntil(BooleanSupplier done) throws InterruptedException {
        // Checks before each settle, so it returns at once if the condition already holds. It
        // stops after 50 settles, about 20 s of real sleep, without failing; callers assert
        // afterwards.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            settle();
        }
    }

    /** Runs what the main looper holds now (the renderer's call-backs and what they post). */
    static void idle() {
        // Runs only what is due now, without moving the looper's clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(Activity activity, int x, int y) throws InterruptedException {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, MotionEvent.ACTION_UP, x, y);
        settle();
    }

    static void swipe(Activity activity, int fromX, int toX, int y) throws InterruptedException {
        touch(activity, MotionEvent.ACTION_DOWN, fromX, y);
        // One move halfway and one at the end: a swipe from 300 to 20 passes through 160.
        touch(activity, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y);
        touch(activity, MotionEvent.ACTION_MOVE, toX, y);
        touch(activity, MotionEvent.ACTION_UP, toX, y);
        settle();
    }

    static void touch(Activity activity, int action, int x, int y) {
        // Down time and event time are both now, with no meta state. The event is recycled right
        // after dispatch, so nothing may keep it.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    static EpubDocument document() {
        // The document of the book BookPlayer has open, the one the viewer shows.
        return BookPlayer.getInstance().getEpubDocument();
    }

    /**
     * The screen point of the first object of this type on the page whose link (or image name)
     * starts with target, found by asking the document as the viewer does on a touch.
     */
    static Point find(int type, String target) {
        EpubDocument document = document();
        Rect view = document.getViewRect();
        // Scans the view on a 4-pixel grid from (1,1), row by row. The first hit from top-left
        // wins, and its view coordinates are shifted by the rect's left and top to give a screen
        // point.
        for (int y = 1; y < view.height(); y += 4) {
            for (int x = 1; x < view.width(); x += 4) {
                ObjectInfo info = document.getObjectInfo2(new Point(x, y), false);
                // Type 2 objects are matched by their ref string, all other types by their href. A
                // null target accepts any object of the type.
                String what = info == null ? null : info.getType() == 2 ? info.getRefString() : info.getHref();
                if (info != null && info.getType() == type && (target == null || what != null && what.startsWith(target))) {
                    return new Point(view.left + x, view.top + y);
                }
            }
        }
        throw new AssertionError("no object of type " + type + " on the page");
    }
}
