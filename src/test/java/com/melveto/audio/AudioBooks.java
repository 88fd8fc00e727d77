package com.melveto.audio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.melveto.StartTest;
import com.melveto.bookplayer.BookPlayer;
import com.melveto.digitallibrary.R;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.ui.AudioActivity;
import com.melveto.ui.BookShelfActivity;
import com.melveto.ui.LoadActivity;
import com.melveto.ui.NotificationPlayerService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The audio books the tests make, put into the library as the program does, and the host's side
 * of playing them: an audio output that takes real time, the bound notification service, and a
 * loop that lets the player's threads run while the main looper handles what they post.
 */
public final class AudioBooks {
    public static final String BOOK_NUM = "A0000001";
    public static final int SECONDS = 4;
    /** Square-wave amplitude of track n is n * AMPLITUDE, so the written PCM tells the track. */
    public static final int AMPLITUDE = 1000;
    /** Size of the cover, of the image shown from 1 s and of the one shown from 2.5 s. */
    public static final int[] COVER = {6, 6}, IMAGE1 = {8, 4}, IMAGE2 = {4, 8};
    /** Subtitles of 0.5-1.8 s and 2.2-3.5 s. */
    public static final String SUBTITLE1 = "first line", SUBTITLE2 = "second line";
    /** The vibration runs from 2.2 s to 2.8 s. */
    public static final long VIBRATION_MS = 600;

    /** The last sample amplitude the audio output received. */
    public static volatile int lastAmplitude;

    private AudioBooks() {
    }

    /**
     * One track in the stand-in's container (stubs/shadows ShadowAudPlayer): 22.05 kHz mono
     * square wave, cover, two subtitles, two timed images and one vibration.
     */
    private static void writeTrack(File file, int track) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            put(zip, "audio.wav", wav(22050, SECONDS, track * AMPLITUDE));
            put(zip, "cover.png", png(COVER, 0xff00ff00));
            put(zip, "images/one.png", png(IMAGE1, 0xffff0000));
            put(zip, "images/two.png", png(IMAGE2, 0xff0000ff));
            put(zip, "subtitle.txt", text("0:00.50\t0:01.80\t" + SUBTITLE1 + "\n0:02.20\t0:03.50\t" + SUBTITLE2 + "\n"));
            put(zip, "image.txt", text("0:01\timages/one.png\n0:02.50\timages/two.png\n"));
            put(zip, "vibration.txt", text("0:02.20\t0:02.80\t1\n"));
        }
    }

    /**
     * Puts a two-track audio book into the library the way the program does: the server's book
     * list (two splits of one book) through MyLibraryManager.putMyLibraryBook, as InitActivity
     * does, which makes a package (service type 9) with a series row per split; then each track
     * file as BookFileDownloader names it, in the book folder (the download location the start
     * sets), and the bookkeeping BookFileDownload does after a series download. Returns the
     * package.
     */
    public static DownloadDTO putIntoLibrary(String extension) throws Exception {
        MyLibraryManager manager = BookPlayer.getInstance().getMyLibraryManager();
        JSONArray list = new JSONArray();
        for (int track = 1; track <= 2; track++) {
            JSONObject b = new JSONObject();
            b.put("service_type", "buy").put("user_num", "u1").put("order_num", "" + track).put("book_num", BOOK_NUM)
                    .put("title", "Audio book").put("subtitle", "").put("split_num", "0" + track).put("name", "Track " + track)
                    .put("author", "Author").put("publisher", "Publisher").put("expire_date", "").put("series_num", "")
                    .put("file_type", "D").put("view_yn", "Y").put("download_yn", "Y");
            list.put(b);
        }
        manager.putMyLibraryBook(list);
        DownloadDTO book = manager.findBook(BOOK_NUM);
        File folder = new File(BookPlayer.getInstance().getAppEnvironment().getDefaultBookshelfPath());
        folder.mkdirs();
        for (int track = 1; track <= 2; track++) {
            SeriesDTO series = manager.findSeries(book.getId(), BOOK_NUM, "0" + track, "D");
            File file = new File(folder, BOOK_NUM + series.getSplit_num() + extension);
            writeTrack(file, track);
            series.setDownload_time(BookPlayer.dateString(new Date()));
            if (!file.getParent().equals(book.getFile_name())) {
                book.setFile_name(file.getParent());
                book.setDownload_time(series.getDownload_time());
                manager.updateDownloadTimeAndFilePath(book);
            }
            series.setFile_name(file.getAbsolutePath());
            manager.updateSeriesDownloadTimeAndFilePath(series);
        }
        return manager.getBook(book.getId());
    }

    /**
     * The audio output takes as long as the sound it is given (16-bit stereo at the rate of the
     * track), as a device's does, and remembers the amplitude it last played.
     */
    public static void outputInRealTime() {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            if (data.length >= 2)
                lastAmplitude = Math.abs((short) ((data[data.length - 1] << 8) | (data[data.length - 2] & 0xff)));
            long bytesPerSecond = 4L * format.getSampleRate();
            try {
                Thread.sleep(data.length * 1000L / bytesPerSecond);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /**
     * The host's side of AudioPlayer.bindNotificationPlayer: the bind intent reaches a created
     * NotificationPlayerService, whose binder the connection gets. Called once a player is open.
     */
    private static void serveNotificationPlayer() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, NotificationPlayerService.class).putExtra("isAudioBook", true);
        NotificationPlayerService service = Robolectric.buildService(NotificationPlayerService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, NotificationPlayerService.class), service.onBind(bind));
    }

    /**
     * The program's start (StartTest.start) followed on to the shelf: when the start's network
     * steps are still running as StartTest stops following, the screen they start is awaited.
     */
    public static Activity startToShelf() throws Exception {
        Activity current = StartTest.start(new Intent(Intent.ACTION_MAIN));
        while (!(current instanceof BookShelfActivity)) {
            Activity from = current;
            waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, 60000);
            Intent next = shadowOf(from).getNextStartedActivity();
            current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
        return current;
    }

    /** Clicks the shelf's list item at a position, on the view that takes the click. */
    public static void clickShelfItem(Activity shelf, int position) throws InterruptedException {
        RecyclerView list = shelf.findViewById(R.id.bookshelf_book_list_fragment); // the fragment's root view, the list, takes its id
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null, 5000);
        clickable(list.findViewHolderForAdapterPosition(position).itemView).performClick();
    }

    /** Clicks a track in the shelf's list and follows the screens it starts (see load). */
    public static Activity openTrack(Activity shelf, int position) throws InterruptedException {
        clickShelfItem(shelf, position);
        return load(shadowOf(shelf).getNextStartedActivity());
    }

    /** The intent the shelf sends for a track of a package (BookShelfActivity.openBook). */
    public static Intent loadIntent(DownloadDTO book, SeriesDTO series) {
        return new Intent(RuntimeEnvironment.getApplication(), LoadActivity.class).putExtra("book", book).putExtra("series", series);
    }

    /**
     * Runs LoadActivity on the intent until it starts the player screen, which is then run and
     * returned; when the book does not open, LoadActivity is returned with its error dialog.
     */
    public static Activity load(Intent intent) throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        Activity loading = Robolectric.buildActivity(LoadActivity.class, intent).setup().get();
        waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != before, 5000);
        Intent player = shadowOf(loading).getNextStartedActivity();
        if (player == null)
            return loading;
        serveNotificationPlayer();
        return Robolectric.buildActivity(AudioActivity.class, player).setup().windowFocusChanged(true).get();
    }

    /** Whether the player screen shows an image of this size (the cover or a timed image). */
    public static boolean shows(Activity player, int[] size) {
        Drawable d = ((ImageView) player.findViewById(R.id.imageView1)).getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == size[0]
                && ((BitmapDrawable) d).getBitmap().getHeight() == size[1];
    }

    /** A finger put down and lifted on the bar where it stands for the time. */
    public static void tapBar(SeekBar bar, int ms) {
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x = bar.getPaddingLeft() + width * (float) ms / bar.getMax();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The call state changes and the system sends its broadcast. */
    public static void phoneCall(int state) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state, "01012345678");
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    private static View clickable(View v) {
        if (v.hasOnClickListeners())
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = clickable(((ViewGroup) v).getChildAt(i));
                if (c != null)
                    return c;
            }
        return null;
    }

    /**
     * Runs the main looper until the condition holds; fails after the timeout. The looper's clock
     * (which System.currentTimeMillis and Handler delays read here) moves with the real time the
     * player's threads take. The time is counted in steps, as the clock calls are the looper's.
     */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        for (long waited = 0; ; waited += STEP_MS) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            if (waited > timeoutMs)
                throw new AssertionError("condition not reached in " + timeoutMs + " ms");
            step();
        }
    }

    /** Runs the main looper for a while. */
    public static void run(long ms) throws InterruptedException {
        for (long waited = 0; waited < ms; waited += STEP_MS)
            step();
        ShadowLooper.idleMainLooper();
    }

    private static final long STEP_MS = 20;

    private static void step() throws InterruptedException {
        Thread.sleep(STEP_MS);
        ShadowLooper.idleMainLooper(STEP_MS, TimeUnit.MILLISECONDS);
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] png(int[] size, int argb) throws IOException {
        BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < size[1]; y++)
            for (int x = 0; x < size[0]; x++)
                image.setRGB(x, y, argb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** 16-bit mono PCM WAV: a square wave of the amplitude, 100 samples a period. */
    private static byte[] wav(int rate, int seconds, int amplitude) {
        int samples = rate * seconds;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++)
            b.putShort((short) ((i / 50) % 2 == 0 ? amplitude : -amplitude));
        return b.array();
    }
}
