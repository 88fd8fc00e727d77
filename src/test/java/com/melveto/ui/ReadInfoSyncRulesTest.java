/*
 * Runs the readinfo upload and download jobs directly with `process()` and compares the local
 * library rows with StandIn's rows for the member, book, split "00" and type "U". Each test starts
 * with StandIn empty and a bought book from SyncSupport, then adds bookmark or readinfo rows
 * before running a job. The last test goes through BookPlayer with sync off and then turns the
 * switch on in the settings screen, checking the ManagementDAO queue before and after.
 */
package com.melveto.ui;

import static com.melveto.ui.ReaderTestSupport.importFolder;
import static com.melveto.ui.ReaderTestSupport.settleUntil;
import static com.melveto.ui.SyncSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melveto.StandIn;
import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.ViewerEnvironment;
import com.melveto.digitallibrary.R;
import com.melveto.hyoyeon.manage.DownloadReadInfo;
import com.melveto.hyoyeon.manage.ManagementDAO;
import com.melveto.hyoyeon.manage.UploadReadInfo;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.ReadInfoDTO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The reading-info sync rules as the code has them: what an upload marks as sent, what a deletion does on
 * both sides, how a download merges into readinfo, and the queue while the sync switch is off.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadInfoSyncRulesTest {
    /**
     * Empties StandIn before each test, so server rows left by one test are not counted in the
     * next.
     */
    @Before
    public void emptyServer() {
        StandIn.clear();
    }

    /**
     * A bookmark in c2 from `position` to 900, colour 0, titled with its position so rows can be
     * told apart. The tests later look the row up by the id this DTO carries after `addBookmark`.
     */
    private static ReadInfoDTO bookmark(long position) {
        ReadInfoDTO mark = scrap("Text/c2.xhtml", position, 900, 0, "mark " + position);
        library().addBookmark(mark);
        return mark;
    }

    /**
     * Reads the row again from the database, so assertions see what a job wrote and not the DTO in
     * memory. It gives null once the row is deleted.
     */
    private static ReadInfoDTO row(long id) {
        return library().selectReadInfo(id);
    }

    /**
     * Runs one upload job for a readinfo id and a book id and returns the job's own success flag.
     */
    private static boolean upload(ReadInfoDTO dto, DownloadDTO book) {
        UploadReadInfo upload = new UploadReadInfo(dto.getId(), book.getId());
        upload.process();
        return upload.isSuccess();
    }

    @Test
    public void anUploadMarksTheRowSentWithTheServersNumberAndADeletionReachesBothSides() throws Exception {
        DownloadDTO book = boughtBook(importFolder());
        ReadInfoDTO mark = bookmark(120);

        assertTrue(upload(mark, book));
        List<Map<String, String>> server = StandIn.readInfo(MEMBER, BOOK, "00", "U");
        assertEquals(1, server.size());
        assertTrue(row(mark.getId()).isUploaded());
        // After sending, the local row is marked uploaded, and its upload_id is the server's "num"
        // for the new row.
        assertEquals(Long.parseLong(server.get(0).get("num")), row(mark.getId()).getUpload_id());
        // A row already sent is not sent again.
        StandIn.clear();
        assertTrue(upload(mark, book));
        assertTrue(StandIn.readInfo(MEMBER, BOOK, "00", "U").isEmpty());

        // Deleted on this device after it was sent: the server's row goes, then the local one.
        assertTrue(upload(bookmark(300), book));
        // Picks the row at position 300 out of the book's readinfo for split "00" and type "U".
        ReadInfoDTO sent = library().selectReadInfo(BOOK, "00", "U").stream().filter(r -> r.getMark_position() == 300).findFirst().get();
        sent.setDeleted(true);
        library().updateReadInfoDeleted(sent);
        // Uploading a row flagged deleted removes the server's row first and then the local one,
        // so `row` gives null.
        assertTrue(upload(sent, book));
        assertTrue(StandIn.readInfo(MEMBER, BOOK, "00", "U").isEmpty());
        assertNull(row(sent.getId()));

        // A book of this device (imported, no member): marked sent, nothing goes to the server.
        DownloadDTO imported = new DownloadDTO();
        imported.setService_type(12);
        imported.setUser_num("userbook");
        imported.setBook_num("mine");
        imported.setSplit_num("00");
        imported.setFile_type("U");
        imported.setTitle("Mine");
        ArrayList<DownloadDTO> list = new ArrayList<>();
        list.add(imported);
        library().addMyLibrary(list);
        ReadInfoDTO own = scrap("Text/c1.xhtml", 5, 900, 0, "mine");
        own.setBook_num("mine");
        library().addBookmark(own);
        // `findBook("mine")` supplies the stored book with its database id, which the job needs.
        assertTrue(upload(own, library().findBook("mine")));
        assertTrue(row(own.getId()).isUploaded());
        assertEquals(0, row(own.getId()).getUpload_id());
        assertTrue(StandIn.data("readinfo/userbook").listFiles() == null);
    }

    @Test
    public void aDownloadTakesTheServersRowsDropsWhatItNoLongerHasAndKeepsWhatIsNotSentYet() throws Exception {
        // Server rows: num 5 is a bookmark (flag 1) with a newer date than the local copy, num 6
        // is a highlight (flag 2, pen_color 2), and num 8 has flag 0.
        DownloadDTO book = boughtBook(importFolder());
        // The server's rows for the book: bookmark 5 (changed on another device) and highlight 6 (new).
        StandIn.rows("readinfo/" + MEMBER + "/" + BOOK + "-00-U.txt",
                StandIn.row("num", "5", "scrapFlag", "1", "scrap_date", "2024-03-02T10:00:00", "file_name", "Text/c2.xhtml",
                        "start_index", "120", "end_index", "900", "scrap_title", "mark 120"),
                StandIn.row("num", "6", "scrapFlag", "2", "scrap_date", "2024-03-02T11:00:00", "file_name", "Text/c3.xhtml",
                        "start_index", "40", "end_index", "60", "pen_color", "2", "scrap_title", "green words"),
                StandIn.row("num", "8", "scrapFlag", "0", "scrap_date", "2024-03-02T12:00:00", "file_name", "Text/c3.xhtml",
                        "start_index", "70", "end_index", "0"));
        // This device: bookmark 5 sent earlier, bookmark 7 sent earlier (deleted elsewhere since), one not sent yet.
        ArrayList<ReadInfoDTO> local = new ArrayList<>();
        // Two rows already sent, upload ids 5 (at 120) and 7 (at 200), with a mark_time older than
        // the server's. Server row 7 no longer exists.
        for (long uploadId : new long[] {5, 7}) {
            ReadInfoDTO sent = scrap("Text/c2.xhtml", uploadId == 5 ? 120 : 200, 900, 0, "mark");
            sent.setInfo_type(1);
            sent.setMark_time("2024-03-01 09:00:00");
            sent.setUploaded(true);
            sent.setUpload_id(uploadId);
            local.add(sent);
        }
        library().insertReadInfo(local);
        // The third local row is a bookmark at 400 that has not been uploaded.
        ReadInfoDTO unsent = bookmark(400);

        // The server answers an error (here: no member): nothing is merged, the job is not done.
        DownloadDTO memberless = new DownloadDTO();
        memberless.setService_type(1);
        memberless.setUser_num("");
        memberless.setBook_num(BOOK);
        memberless.setSplit_num("00");
        memberless.setFile_type("U");
        memberless.setTitle("Synced Book");
        library().addMyLibrary(new ArrayList<>(List.of(memberless)));
        // `findBook` with an empty user, book, split and type finds the memberless copy, not the
        // bought one.
        DownloadReadInfo refused = new DownloadReadInfo(library().findBook("", BOOK, "00", "U").getId(), 0);
        refused.process();
        assertFalse(refused.isSuccess());
        assertEquals("9003", refused.getError_num());
        assertEquals(3, rows().size());

        // Expected merge: row 7 is dropped, row 5 takes the server's date, row 6 is added, the
        // unsent row is kept, and flag-0 row 8 is left out.
        DownloadReadInfo download = new DownloadReadInfo(book.getId(), 0);
        download.process();

        assertTrue(download.isSuccess());
        List<ReadInfoDTO> rows = rows();
        // Sorting by upload_id puts the unsent row first, then 5, then 6.
        rows.sort((a, b) -> Long.compare(a.getUpload_id(), b.getUpload_id()));
        assertEquals(3, rows.size());
        assertEquals(unsent.getId(), rows.get(0).getId());
        assertTrue(!rows.get(0).isUploaded());
        assertEquals(local.get(0).getId(), rows.get(1).getId());
        // The server's scrap_date is stored with its "T" replaced by a space.
        assertEquals("2024-03-02 10:00:00", rows.get(1).getMark_time());
        assertEquals(6, rows.get(2).getUpload_id());
        assertEquals(2, rows.get(2).getInfo_type());
        // pen_color "2" from the server becomes HIGHLIGHT_COLOR_GREEN locally, and the new row
        // counts as uploaded.
        assertEquals(ViewerEnvironment.HIGHLIGHT_COLOR_GREEN, rows.get(2).getColor());
        assertTrue(rows.get(2).isUploaded());
        assertNull("the last-read row is not merged by this job", library().getLastReadInfo(BOOK, "00", "U"));
    }

    @Test
    public void withTheSyncSwitchOffSavedInfoWaitsQueuedUntilTheSwitchIsTurnedOn() throws Exception {
        DownloadDTO book = boughtBook(importFolder());
        ReadInfoDTO mark = bookmark(120);
        // With the sync switch off, this queues the upload in ManagementDAO instead of sending it:
        // one queued entry and no server row.
        BookPlayer.uploadReadInfo(book, mark.getId());
        ReaderTestSupport.settle();
        ManagementDAO queue = new ManagementDAO(RuntimeEnvironment.getApplication(), null);
        assertEquals(1, queue.selectList().size());
        assertTrue(StandIn.readInfo(MEMBER, BOOK, "00", "U").isEmpty());

        ActivityController<AppSettingActivity> settings = ShelfSupport.settingsFrom(ReaderTestSupport.shelf());
        // The click turns the switch on. The settings activity is then paused, stopped and
        // destroyed before the queue is checked.
        settings.get().findViewById(R.id.appset_user_sync).performClick();
        settings.pause().stop().destroy();

        // `selectList()` gives null once the queue is empty. `settleUntil` does not fail on its
        // own, so the `assertNull` after it does the check.
        settleUntil(() -> queue.selectList() == null);
        assertNull(queue.selectList());
        assertTrue(row(mark.getId()).isUploaded());
        assertEquals(1, StandIn.readInfo(MEMBER, BOOK, "00", "U").size());
    }
}
