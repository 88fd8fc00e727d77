/*
 * Exercises the book download, free-sample, app version and file-update jobs under Robolectric
 * against the StandIn data folder, which a @Before hook empties for each test. Each test reaches a
 * job through the shelf, the settings screen or an intent built directly. It waits for the
 * background work with repeated StartTest.settle calls. Then it checks the dialog shown, the
 * result code and what MyLibraryManager and the cover folder hold. settingsFromTheShelf is the
 * shared route to AppSettingActivity through the shelf's options menu.
 */
package com.melveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.digitallibrary.R;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.ui.AppSettingActivity;
import com.melveto.ui.BookFileUpdateCheckHelper;
import com.melveto.ui.CheckForBookFileUpdateActivity;
import com.melveto.ui.DownloadActivity;
import com.melveto.ui.FreeSampleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The download job and the update, sample and version jobs against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    @Before
    public void emptyServer() {
        StandIn.clear();
    }

    @Test
    public void aBookTappedOnTheShelfReachesTheLicenceRefusal() throws Exception {
        // The shelf started next is expected to show this sample as its first row, which the test
        // taps.
        StandIn.rows("samples.txt", StandIn.row("book_num", "201900001", "split_num", "00", "file_type", "6", "title", "무료 샘플"));
        Activity shelf = StartTest.start(new Intent(Intent.ACTION_MAIN));
        RecyclerView list = shelf.findViewById(R.id.bookshelf_book_list_fragment);

        // The tap makes the shelf start DownloadActivity, which next() builds from the recorded
        // intent.
        list.getChildAt(0).performClick();
        Activity download = StandIn.next(shelf);
        AlertDialog refusal = StandIn.awaitDialog();

        assertEquals(DownloadActivity.class, download.getClass());
        // The whole message is compared: the title, a space, the failure text with code 9001, a
        // newline and the contact line.
        assertEquals("무료 샘플 책파일 다운로드가 실패하였습니다.(오류코드:9001)\n계속 발생시 오류코드를 1:1 게시판 또는 고객 센터로 알려 주세요.",
                StandIn.message(refusal));
        DownloadDTO sample = BookPlayer.getInstance().getMyLibraryManager().findBook("201900001");
        // After the failed download the book stays in the library but is not marked as downloaded.
        assertFalse(sample.isDownloaded());
        StandIn.click(refusal, DialogInterface.BUTTON_POSITIVE);
        assertTrue(download.isFinishing());
    }

    /**
     * Opens the shelf, picks the setting item from its options menu and builds the screen it
     * starts; the assertion fails the calling test if another screen opened.
     */
    private static Activity settingsFromTheShelf() throws InterruptedException {
        Activity shelf = StartTest.start(new Intent(Intent.ACTION_MAIN));
        shadowOf(shelf).clickMenuItem(R.id.bookshelf_menu_setting);
        Activity settings = StandIn.next(shelf);
        assertEquals(AppSettingActivity.class, settings.getClass());
        return settings;
    }

    @Test
    public void theSettingsFreeSampleAddsTheServersSamplesWithTheirCovers() throws Exception {
        Activity settings = settingsFromTheShelf();
        // The rows are written after the settings screen opened, so only the request made by the
        // click below reads them; the two rows differ in file type, 6 and B.
        StandIn.rows("samples.txt", StandIn.row("book_num", "201900011", "split_num", "00", "file_type", "6", "title", "새 샘플"),
                StandIn.row("book_num", "201900012", "split_num", "00", "file_type", "B", "title", "PDF 샘플"));
        StandIn.put("covers/201900011.jpg", StandIn.jpeg());
        StandIn.put("covers/201900012.jpg", StandIn.jpeg());

        settings.findViewById(R.id.appset_free_book_down).performClick();
        Activity sample = StandIn.next(settings);
        // Up to 20 settles, stopping early once FreeSampleActivity finishes itself.
        for (int i = 0; i < 20 && !sample.isFinishing(); i++)
            StartTest.settle();

        assertEquals(FreeSampleActivity.class, sample.getClass());
        // The sample screen is expected to finish with result code 3.
        assertEquals(3, shadowOf(sample).getResultCode());
        MyLibraryManager library = BookPlayer.getInstance().getMyLibraryManager();
        assertEquals("PDF 샘플", library.findBook("201900012").getTitle());
        // Samples are expected to be stored with service type 5.
        assertEquals(5, library.findBook("201900011").getService_type());
        String covers = BookPlayer.getInstance().getAppEnvironment().getDefaultBookImgPath();
        assertTrue(new File(covers, "201900011.jpg").isFile() && new File(covers, "201900012.jpg").isFile());
    }

    @Test
    public void theSettingsVersionCheckSaysUpToDateOrOffersTheUpdate() throws Exception {
        Activity settings = settingsFromTheShelf();

        // With no version.txt in the data folder, the check must report the app as current.
        settings.findViewById(R.id.appset_app_update).performClick();
        AlertDialog upToDate = StandIn.awaitDialog();
        assertEquals("최신버전입니다", StandIn.message(upToDate));
        StandIn.click(upToDate, DialogInterface.BUTTON_POSITIVE);

        // Once version.txt holds a URL, the next check offers an update, and its positive button
        // starts a VIEW intent for that URL and finishes settings.
        StandIn.put("version.txt", "https://www.store.example/app/update.asp".getBytes());
        settings.findViewById(R.id.appset_app_update).performClick();
        AlertDialog update = StandIn.awaitDialog();
        assertEquals("업데이트가 필요 합니다", StandIn.message(update));
        StandIn.click(update, DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.store.example/app/update.asp", view.getDataString());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aNewerFileOnTheServerAsksForTheUpdateWhoseDownloadIsRefused() throws Exception {
        MyLibraryManager library = BookPlayer.getInstance().getMyLibraryManager();
        // A book set up as if already downloaded: added with service type 1, then given a local
        // file and a download time through updateDownloadTimeAndFilePath.
        DownloadDTO book = new DownloadDTO();
        book.setService_type(1);
        book.setUser_num("M0001");
        book.setBook_num("201900007");
        book.setSplit_num("00");
        book.setFile_type("6");
        book.setTitle("고친 책");
        library.addMyLibrary(new ArrayList<>(List.of(book)));
        book = library.findBook("201900007");
        // The local name joins book number, split and extension: 201900007 + 00 + .epb.
        File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "20190000700.epb");
        Files.write(local.toPath(), new byte[10]);
        book.setFile_name(local.getAbsolutePath());
        book.setDownload_time("2024-03-01 12:00:00");
        library.updateDownloadTimeAndFilePath(book);
        // The served copy lies under files/2019/00007/, the book number split after its first four
        // digits, and is dated one day after the local download time.
        File served = StandIn.put("files/2019/00007/20190000700.epb", new byte[20]);
        served.setLastModified(BookPlayer.dateFormat.parse("2024-03-02 12:00:00").getTime());

        // A one-element array lets the callback lambda store the result, since a lambda may only
        // read effectively final locals.
        boolean[] updated = new boolean[1];
        BookFileUpdateCheckHelper.check(result -> updated[0] = result, book, null, null);
        // The result arrives after background work, so the loop settles until it is true or 20
        // rounds pass.
        for (int i = 0; i < 20 && !updated[0]; i++)
            StartTest.settle();
        assertTrue(updated[0]);

        // Builds CheckForBookFileUpdateActivity directly, passing the stored book as the book
        // extra.
        Intent fromViewer = new Intent(RuntimeEnvironment.getApplication(), CheckForBookFileUpdateActivity.class);
        fromViewer.putExtra("book", book);
        Activity update = Robolectric.buildActivity(CheckForBookFileUpdateActivity.class, fromViewer).setup().get();
        AlertDialog refusal = StandIn.awaitDialog();
        // Only the start of the message is compared, since more text follows the error code.
        assertTrue(StandIn.message(refusal), StandIn.message(refusal).startsWith("고친 책 책파일 다운로드가 실패하였습니다.(오류코드:9001)"));
        StandIn.click(refusal, DialogInterface.BUTTON_POSITIVE);
        assertTrue(update.isFinishing());
    }
}
