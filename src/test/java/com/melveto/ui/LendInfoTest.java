/*
 * Drives the lend deep link through StandIn, which seeds server rows, launches intents and waits
 * for activities and dialogs. The first link, with view_yn N, registers the lent book. The test
 * then gives the book a local file and a download time, so the second link, with view_yn Y, opens
 * it in LoadActivity. It checks that the stored lend is unchanged and that an expired dialog
 * appears, then runs UpdateLendInfo directly to see the server's refusal.
 */
package com.melveto.ui;

import static com.melveto.ui.ReaderTestSupport.importFolder;
import static com.melveto.ui.ReaderTestSupport.writeEpub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.melveto.StandIn;
import com.melveto.bookplayer.BookPlayer;
import com.melveto.digitallibrary.R;
import com.melveto.hyoyeon.manage.UpdateLendInfo;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.LendDTO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * UpdateLendInfo: opening a lent book through the library's link refreshes its lend info
 * first; the stand-in server refuses lend info, so the lend stays as stored and an expired lend
 * stays expired.
 */
@RunWith(RobolectricTestRunner.class)
public class LendInfoTest {
    @Before
    public void emptyServer() {
        // Clears seeded rows so they do not carry over between tests.
        StandIn.clear();
    }

    private static Intent lendLink(String viewYn) {
        // lend_num 7 matches the "lends/7.txt" rows seeded in the test.
        String callUrl = "https://library.store.example/mobile/b2b/lend.asp?lend_num=7&view_yn=" + viewYn;
        // The inner URL is encoded so its own ?, & and = stay inside the callUrl parameter instead
        // of splitting the outer query.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("bookcubedigitallibrary://b2b?callUrl=" + URLEncoder.encode(callUrl, StandardCharsets.UTF_8)));
    }

    @Test
    public void anExpiredLentBookStaysExpiredWhenTheServerRefusesItsLendInfo() throws Exception {
        // The seeded expire time is already past, which is why opening the book later reports an
        // expired lend.
        StandIn.rows("lends/7.txt", StandIn.row("library_id", "LIB01", "library_name", "시립도서관", "book_num", "201900003",
                "split_num", "00", "file_type", "6", "title", "빌린 책", "author", "저자", "publisher", "출판사",
                "create_time", "2024-01-01 00:00:00", "expire_time", "2024-01-15 00:00:00",
                "license_path", "https://library.store.example/lend/license.asp?id=7",
                "contents_path", "https://library.store.example/lend/contents.asp?id=7",
                "lendinfo_path", "https://library.store.example/lend/lendinfo.asp?id=7"));
        // With view_yn N the link only stores the book and its lend; it does not open the book.
        StandIn.awaitNext(StandIn.launch(lendLink("N")));
        MyLibraryManager library = BookPlayer.getInstance().getMyLibraryManager();
        DownloadDTO lent = library.findBook("201900003");
        // Giving the record a file and a download time makes the Y link treat the book as
        // downloaded.
        lent.setFile_name(writeEpub(importFolder(), "20190000300.epb", "빌린 책").getAbsolutePath());
        lent.setDownload_time(BookPlayer.dateString(new Date()));
        // Writes both the download time and the file path back to the library.
        library.updateDownloadTimeAndFilePath(lent);

        // The link with view_yn=Y opens the downloaded book; the start waits for the refresh.
        Activity load = StandIn.awaitNext(StandIn.launch(lendLink("Y")));

        assertEquals(LoadActivity.class, load.getClass());
        assertEquals("201900003", ((DownloadDTO) load.getIntent().getParcelableExtra("book")).getBook_num());
        LendDTO lend = library.findLend(lent.getId());
        // The expire time and license path still hold the seeded values, because the refresh
        // changed nothing.
        assertEquals("2024-01-15 00:00:00", lend.getExpire_time());
        assertEquals("https://library.store.example/lend/license.asp?id=7", lend.getLicense_path());
        AlertDialog expired = StandIn.awaitDialog();
        assertEquals(load.getString(R.string.lending_expired_book), StandIn.message(expired));

        // The refresh the start ran: the server's refusal, no change and no error.
        UpdateLendInfo update = new UpdateLendInfo(lent.getId(), 0);
        // Runs the same refresh synchronously with the lend's record id.
        update.run();
        // The response carries code 9001, and the assertion message prints the whole response.
        assertTrue(update.getResponse(), update.getResponse().contains("<code>9001</code>"));
        // A refusal is not treated as an error: no exception is kept.
        assertNull(update.getExcepiton());
        assertEquals("2024-01-15 00:00:00", library.findLend(lent.getId()).getExpire_time());
    }
}
