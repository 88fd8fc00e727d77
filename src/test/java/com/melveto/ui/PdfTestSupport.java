package com.melveto.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melveto.StartTest;
import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.hyoyeon.job.PreInit;
import com.melveto.mylibrary.dto.DownloadDTO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The PDF jobs' input and steps: a PDF the run writes, put into the library, opened from the shelf. */
final class PdfTestSupport {
    /** Page sizes in points; the book has pages of different sizes. */
    static final int[][] SIZES = {{612, 792}, {842, 595}, {420, 595}, {595, 842}, {300, 400}};
    static final String[] TEXTS = {"Chapter one: the apple orchard", "A page about pears",
            "Chapter two begins with plums", "Section with cherries", "The end of the lemon tree"};

    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    private PdfTestSupport() {
    }

    /** Writes a plain PDF: five pages of SIZES with TEXTS, and an outline of three chapters, one with a section. */
    static File writePdf(File file) throws IOException {
        return writePdf(file, TEXTS);
    }

    /** The same PDF with the given page texts ("" for a page without text, as a scanned page). */
    static File writePdf(File file, String[] texts) throws IOException {
        List<String> objects = new ArrayList<String>();
        int pages = SIZES.length;
        int firstPage = 4;                       // page i is object firstPage + 2i, its content the next
        int outlineRoot = firstPage + 2 * pages; // then the outline items
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) kids.append(firstPage + 2 * i).append(" 0 R ");
        objects.add("<< /Type /Catalog /Pages 2 0 R /Outlines " + outlineRoot + " 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < pages; i++) {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + SIZES[i][0] + " " + SIZES[i][1]
                    + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (firstPage + 2 * i + 1) + " 0 R >>");
            String content = texts[i].isEmpty() ? "" : "BT /F1 12 Tf 40 " + (SIZES[i][1] - 60) + " Td (" + texts[i] + ") Tj ET";
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        }
        int c1 = outlineRoot + 1, c2 = c1 + 1, s21 = c1 + 2, c3 = c1 + 3;
        objects.add("<< /Type /Outlines /First " + c1 + " 0 R /Last " + c3 + " 0 R /Count 3 >>");
        objects.add(item("Chapter 1", outlineRoot, 0, "/Next " + c2 + " 0 R"));
        objects.add(item("Chapter 2", outlineRoot, 2, "/Prev " + c1 + " 0 R /Next " + c3 + " 0 R /First " + s21 + " 0 R /Last " + s21 + " 0 R"));
        objects.add(item("Section 2.1", c2, 3, ""));
        objects.add(item("Chapter 3", outlineRoot, 4, "/Prev " + c2 + " 0 R"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, "%PDF-1.4\n");
        int[] offsets = new int[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            offsets[i] = out.size();
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        write(out, "xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) write(out, String.format("%010d 00000 n \n", offset));
        write(out, "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        file.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(file)) {
            out.writeTo(f);
        }
        return file;
    }

    private static String item(String title, int parent, int page, String links) {
        return "<< /Title (" + title + ") /Parent " + parent + " 0 R /Dest [" + (4 + 2 * page) + " 0 R /Fit] " + links + " >>";
    }

    private static void write(ByteArrayOutputStream out, String s) {
        out.write(s.getBytes(StandardCharsets.ISO_8859_1), 0, s.length());
    }

    /** Writes the PDF as a plain PDF book (format 9, .ppdf) and puts it into the library as UserFileInputActivity does. */
    static DownloadDTO addBook(String bookNum, String title, String readerType) throws IOException {
        return addBook(writePdf(new File(RuntimeEnvironment.getApplication().getFilesDir(), "books/" + bookNum + ".ppdf")), bookNum, title, readerType);
    }

    /** Puts the file into the library as a PDF book ("B") as UserFileInputActivity does. */
    static DownloadDTO addBook(File pdf, String bookNum, String title, String readerType) {
        DownloadDTO book = new DownloadDTO();
        book.setService_type(12);
        book.setUser_num("userbook");
        book.setBook_num(bookNum);
        book.setSplit_num("00");
        book.setFile_type("B");
        book.setTitle(title);
        book.setReader_type(readerType);
        book.setDownload_time(BookPlayer.dateString(new Date()));
        book.setFile_name(pdf.getAbsolutePath());
        book.setDownload_yn("Y");
        ArrayList<DownloadDTO> list = new ArrayList<DownloadDTO>();
        list.add(book);
        BookPlayer.getInstance().getMyLibraryManager().addMyLibrary(list);
        BookPlayer.getInstance().getMyLibraryManager().updateDownloadTimeAndFilePath(book);
        return book;
    }

    /** From the launcher to the shelf. */
    static Activity startShelf() throws InterruptedException {
        return StartTest.start(new Intent(Intent.ACTION_MAIN));
    }

    /** LoadActivity with the intent the shelf sends for the book, after the program's first-start step (PreInit). */
    static Activity load(DownloadDTO book) throws Exception {
        new PreInit().doProcess();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoadActivity.class);
        intent.putExtra("book", book);
        ActivityController<LoadActivity> controller = Robolectric.buildActivity(LoadActivity.class, intent).setup();
        controllers.put(controller.get(), controller);
        settle();
        return controller.get();
    }

    /** A tap on the shelf's book with this title, then LoadActivity to the viewer it starts. */
    static Activity openFromShelf(Activity shelf, String title) throws InterruptedException {
        settle();
        RecyclerView list = (RecyclerView) ((BookShelfActivity) shelf).getBookListFragment().getView();
        View item = null;
        for (int i = 0; i < list.getChildCount() && item == null; i++) {
            if (hasText(list.getChildAt(i), title)) item = list.getChildAt(i);
        }
        assertNotNull(title + " is on the shelf", item);
        item.performClick();
        return follow(follow(shelf));
    }

    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && String.valueOf(((TextView) v).getText()).contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Builds the screen the given one started last, as the system would. */
    static Activity follow(Activity from) throws InterruptedException {
        settle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started no screen", next);
        try {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            controllers.put(controller.get(), controller);
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Another screen opened over this one: it pauses and stops. */
    static void cover(Activity screen) {
        controllers.get(screen).pause().stop();
    }

    /** This screen shows again after the one over it closed. */
    static void uncover(Activity screen) throws InterruptedException {
        controllers.get(screen).restart().start().resume();
        settle();
    }

    /** The screen closed: it pauses, stops and goes. */
    static void close(Activity screen) throws InterruptedException {
        controllers.get(screen).pause().stop().destroy();
        settle();
    }

    /** The started screen finished: its result goes back to the screen that started it. */
    static void returnTo(Activity from, Activity to) throws InterruptedException {
        assertTrue(from.getClass().getSimpleName() + " finished", from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        settle();
    }

    /** Opens the viewer's menu with a tap in the middle of the page. */
    static Activity menu(Activity viewer) throws InterruptedException {
        tap(viewer, 0.5f, 0.5f);
        return follow(viewer);
    }

    /** Lets background threads finish and the main thread run what they post. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** The image view of the page the viewer shows. */
    static ImageView pageImage(Activity viewer) {
        ViewGroup pages = viewer.findViewById(R.id.pageView);
        return pages.getChildAt(pages.getChildCount() - 1).findViewById(R.id.bookPage);
    }

    /** Taps the shown page at (fx, fy), fractions of its width and height, confirmed once the double-tap time has passed. */
    static void tap(Activity viewer, float fx, float fy) throws InterruptedException {
        ImageView page = pageImage(viewer);
        float x = page.getWidth() * fx, y = page.getHeight() * fy;
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        settle();
    }

    /** Double-taps the middle of the shown page (PhotoView's zoom) and lets the zoom run. */
    static void doubleTap(Activity viewer) throws InterruptedException {
        ImageView page = pageImage(viewer);
        float x = page.getWidth() / 2f, y = page.getHeight() / 2f;
        for (int i = 0; i < 2; i++) {
            long t = SystemClock.uptimeMillis();
            page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        animate(viewer);
    }

    /** Runs PhotoView's zoom animations, which follow the wall clock, frame by frame until the page stands still. */
    static void animate(Activity viewer) throws InterruptedException {
        float[] last = new float[9];
        for (int i = 0, still = 0; i < 300 && still < 5; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
            float[] values = new float[9];
            pageImage(viewer).getImageMatrix().getValues(values);
            still = Arrays.equals(values, last) ? still + 1 : 0;
            last = values;
        }
    }

    /** Drags a finger across the shown page by (dx, dy), fractions of its width and height. */
    static void drag(Activity viewer, float dx, float dy) throws InterruptedException {
        ImageView page = pageImage(viewer);
        float x = page.getWidth() / 2f, y = page.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x + page.getWidth() * dx * i / 5, y + page.getHeight() * dy * i / 5, 0));
        }
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP,
                x + page.getWidth() * dx, y + page.getHeight() * dy, 0));
        animate(viewer);
    }

    /** Presses a hardware key on the viewer. */
    static void key(Activity viewer, int keyCode) throws InterruptedException {
        viewer.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        viewer.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        settle();
    }

    /** Where the shown page lies on the screen. */
    static RectF displayRect(Activity viewer) {
        ImageView page = pageImage(viewer);
        RectF rect = new RectF(page.getDrawable().getBounds());
        page.getImageMatrix().mapRect(rect);
        return rect;
    }

    /** The shown page's zoom: 1 when it just fits the screen. */
    static float scale(Activity viewer) {
        ImageView page = pageImage(viewer);
        RectF bounds = new RectF(page.getDrawable().getBounds());
        float fit = Math.min(page.getWidth() / bounds.width(), page.getHeight() / bounds.height());
        return displayRect(viewer).width() / (bounds.width() * fit);
    }

    /** The settings as stored. */
    static Preference saved() {
        return new Preference(RuntimeEnvironment.getApplication());
    }

    /** Width over height of the page bitmap the viewer shows. */
    static float shownAspect(Activity viewer) {
        Bitmap shown = ((BitmapDrawable) pageImage(viewer).getDrawable()).getBitmap();
        return (float) shown.getWidth() / shown.getHeight();
    }

    /** Width over height of pages first and first + 1 side by side, the second at the first's height. */
    static float spreadAspect(int first) {
        float h = SIZES[first][1];
        return (SIZES[first][0] + SIZES[first + 1][0] * h / SIZES[first + 1][1]) / h;
    }

    /** The page (from 0) the viewer is on; the shown bitmap has that page's proportions. */
    static int shownPage(Activity viewer) {
        int page = BookPlayer.getInstance().getPdfPlayer().getPageNum();
        Bitmap shown = ((BitmapDrawable) pageImage(viewer).getDrawable()).getBitmap();
        assertEquals("proportions of page " + page, (float) SIZES[page][0] / SIZES[page][1],
                (float) shown.getWidth() / shown.getHeight(), 0.01f);
        return page;
    }

    /** A finger put on the slider at x of progress from, and moved to x of progress to (the RTL slider is mirrored). */
    static void slide(SeekBar slider, int from, int to) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x(slider, from), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x(slider, to), y, 0));
        settle();
    }

    /** Width over height of a page thumbnail, without its 10-pixel shadow margin. */
    static float thumbAspect(ImageView thumbnail) {
        Bitmap thumb = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        return (thumb.getWidth() - 20f) / (thumb.getHeight() - 20f);
    }

    static void release(SeekBar slider, int progress) {
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x(slider, progress), slider.getHeight() / 2f, 0));
    }

    static float x(SeekBar slider, int progress) {
        int width = slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight();
        return slider.getPaddingLeft() + width * progress / (float) slider.getMax();
    }
}
