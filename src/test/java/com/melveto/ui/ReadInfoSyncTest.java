/*
 * Turns the settings' sync switch on, saves a last-read position, bookmark, highlight and memo in
 * the EPUB viewer, and waits until StandIn holds one row per scrapFlag and every local row is
 * uploaded. It then plays a second device on the same install: it closes the book, deletes the
 * local rows, saves a new device key, reopens the book and accepts the viewer's offer to go where
 * the other device stopped. The PDF test does the same offer with a server row written up front.
 * The steps run in order on the singleton BookPlayer and its preferences.
 */
package com.melveto.ui;

import static com.melveto.ui.ReaderTestSupport.*;
import static com.melveto.ui.SyncSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melveto.StandIn;
import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.ViewerEnvironment;
import com.melveto.digitallibrary.R;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.ReadInfoDTO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * With the settings' sync switch on, what the reader saves in the EPUB viewer (last read
 * position, bookmark, highlight, memo) goes to the stand-in server through ManagementServer, and
 * another device gets it back when it opens the book.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadInfoSyncTest {
    /**
     * Empties StandIn before each test, so serverRows sees only this test's rows.
     */
    @Before
    public void emptyServer() {
        StandIn.clear();
    }

    /**
     * Back press first, as a user would, then the lifecycle down to destroy. The settle lets the
     * saves and uploads started on close run.
     */
    private static void close(ActivityController<Epub30ViewerActivity> viewer) throws InterruptedException {
        viewer.get().onBackPressed();
        viewer.pause().stop().destroy();
        settle();
    }

    /** The server's rows by kind (scrapFlag). */
    private static Map<String, Map<String, String>> serverRows() throws Exception {
        Map<String, Map<String, String>> byFlag = new TreeMap<>();
        for (Map<String, String> row : StandIn.readInfo(MEMBER, BOOK, "00", "U"))
            byFlag.put(row.get("scrapFlag"), row);
        return byFlag;
    }

    @Test
    public void whatTheViewerSavesIsUploadedAndAnotherDeviceGetsItBack() throws Exception {
        File dir = importFolder();
        DownloadDTO book = boughtBook(dir);
        BookShelfActivity shelf = shelf();
        ActivityController<AppSettingActivity> settings = ShelfSupport.settingsFrom(shelf);
        settings.get().findViewById(R.id.appset_user_sync).performClick();
        settings.pause().stop().destroy();
        assertTrue(BookPlayer.getInstance().getPreference().isUseSyncReadInfo());
        // The key with its hyphens removed is the form the server's deviceKey column holds,
        // compared below.
        String deviceA = BookPlayer.getInstance().getPreference().getDevice_key().replaceAll("-", "");

        ActivityController<Epub30ViewerActivity> controller = openFromShelf(shelf, "Synced Book");
        Epub30ViewerActivity viewer = controller.get();
        // Taps near the right edge until the document leaves c1, so the saved position lies in a
        // later chapter.
        int right = viewer.getWindow().getDecorView().getWidth() - 10;
        while (document().getContentName().equals("Text/c1.xhtml"))
            tap(viewer, right, 200);
        String content = document().getContentName();
        long position = document().getObjectIndex();

        // A bookmark from the menu.
        tap(viewer, viewer.getWindow().getDecorView().getWidth() / 2, 200);
        Intent menuIntent = shadowOf(viewer).getNextStartedActivity();
        EpubMenuActivity menu = Robolectric.buildActivity(EpubMenuActivity.class, menuIntent).setup().get();
        menu.findViewById(R.id.bookmarkBtn).performClick();
        // Returns the menu's result code to the viewer as a real return would, so the viewer acts
        // on the bookmark.
        shadowOf(viewer).receiveResult(menuIntent, shadowOf(menu).getResultCode(), null);
        settle();
        // A highlight, stored as the viewer's colour button stores it.
        ReadInfoDTO highlight = scrap(content, position + 40, position + 60, ViewerEnvironment.HIGHLIGHT_COLOR_YELLOW,
                document().selectionText(content, position + 40, position + 60));
        // Position +40..+60 is stored as a highlighter row, drawn on the document as scrap type 2
        // and uploaded by its id.
        library().insertHighlighterPen(highlight);
        document().addScrap(content, position + 40, position + 60, 2, 0, highlight.getColor());
        BookPlayer.uploadReadInfo(book, highlight.getId());
        // A memo through MemoActivity, opened as the viewer's memo button opens it.
        Intent memoIntent = new Intent(viewer, MemoActivity.class).putExtra("book", book).putExtra("readInfoDTO",
                scrap(content, position + 10, position + 30, ViewerEnvironment.HIGHLIGHT_COLOR_YELLOW,
                        document().selectionText(content, position + 10, position + 30)));
        // The memo screen gets the book and a scrap for +10..+30. Typing text and pressing edit
        // saves the memo.
        MemoActivity memo = Robolectric.buildActivity(MemoActivity.class, memoIntent).setup().get();
        ((EditText) memo.findViewById(R.id.editText)).setText("a note");
        memo.findViewById(R.id.editBtn).performClick();
        // Closing saves the last read position.
        close(controller);

        // Waits for four server rows and every local row uploaded. The assertions below show flag
        // 0 is the last-read position, 1 the bookmark, 2 the highlight and 3 the memo.
        settleUntil(() -> {
            try {
                return serverRows().size() == 4 && rows().stream().allMatch(ReadInfoDTO::isUploaded);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        Map<String, Map<String, String>> server = serverRows();
        assertEquals("[0, 1, 2, 3]", server.keySet().toString());
        assertEquals(String.valueOf(position), server.get("0").get("start_index"));
        assertEquals(content, server.get("1").get("file_name"));
        // The yellow highlight goes to the server as pen_color "0".
        assertEquals("0", server.get("2").get("pen_color"));
        assertEquals("a note", server.get("3").get("memo"));
        assertEquals(deviceA, server.get("0").get("deviceKey"));
        // Each local row's upload_id matches the server's num for the row whose flag equals its
        // info_type.
        for (ReadInfoDTO row : rows())
            assertEquals(Long.parseLong(server.get(String.valueOf(row.getInfo_type())).get("num")), row.getUpload_id());

        // Another device: no book open, nothing read here yet, its own device key.
        BookPlayer.getInstance().closeOpenedBook();
        for (ReadInfoDTO row : rows())
            library().deleteReadInfo(row);
        BookPlayer.getInstance().getPreference().setDevice_key("device-b");
        BookPlayer.getInstance().getPreference().save();
        controller = openFromShelf(shelf, "Synced Book");
        // Three rows come back (bookmark, highlight, memo). The last-read position comes as the
        // offer dialog, and before it is accepted the viewer is still at c1.
        settleUntil(() -> rows().size() == 3 && ShadowDialog.getLatestDialog() != null);
        assertEquals("Text/c1.xhtml", document().getContentName());
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ShelfSupport.message(offer), ShelfSupport.message(offer).startsWith("다른 기기에서 "));
        // Accepting moves the viewer to the content the other device read last.
        ShelfSupport.press(offer, DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals(content, document().getContentName());
        List<ReadInfoDTO> back = rows();
        back.sort((a, b) -> a.getInfo_type() - b.getInfo_type());
        assertEquals(3, back.size());
        assertEquals(1, back.get(0).getInfo_type());
        assertEquals(position, back.get(0).getMark_position());
        assertEquals(2, back.get(1).getInfo_type());
        assertEquals(ViewerEnvironment.HIGHLIGHT_COLOR_YELLOW, back.get(1).getColor());
        assertEquals(position + 60, back.get(1).getMark_position_end());
        assertEquals("a note", back.get(2).getMemo());
        for (ReadInfoDTO row : back)
            assertTrue(row.isUploaded());
        // Closed here, this device's last read position goes to the server in its turn.
        close(controller);
        settleUntil(() -> rows().size() == 4 && rows().stream().allMatch(ReadInfoDTO::isUploaded));
        assertEquals("deviceb", serverRows().get("0").get("deviceKey"));
    }

    /**
     * The same offer in the PDF viewer (PdfViewerActivityGL): the page another device read last is
     * shown once accepted, the menu names it, and closing here keeps it on the server.
     */
    @Test
    public void aPdfAcceptsThePageAnotherDeviceReadLast() throws Exception {
        // Registers a PDF written as BOOK.ppdf as a bought book of file type "B".
        boughtBook(PdfTestSupport.writePdf(new File(importFolder(), BOOK + ".ppdf")), "B");
        BookShelfActivity shelf = shelf();
        ActivityController<AppSettingActivity> settings = ShelfSupport.settingsFrom(shelf);
        settings.get().findViewById(R.id.appset_user_sync).performClick();
        settings.pause().stop().destroy();
        // The server's flag-0 row for the PDF: start_index 3, from deviceb.
        StandIn.rows("readinfo/" + MEMBER + "/" + BOOK + "-00-B.txt", StandIn.row("num", "1", "scrapFlag", "0",
                "scrap_date", "2024-05-01T10:00:00", "file_name", "", "start_index", "3", "end_index", "0", "deviceKey", "deviceb"));

        Activity viewer = PdfTestSupport.openFromShelf(shelf, "Synced Book");
        settleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ShelfSupport.message(offer), ShelfSupport.message(offer).startsWith("다른 기기에서 "));
        ShelfSupport.press(offer, DialogInterface.BUTTON_POSITIVE);
        settle();
        // The accepted page is shown as 3, and the menu gives it as "4/5(80%)": 4 of 5 pages, and
        // 4/5 is 80%.
        assertEquals(3, PdfTestSupport.shownPage(viewer));
        Activity menu = PdfTestSupport.menu(viewer);
        assertEquals("4/5(80%)", ((TextView) menu.findViewById(R.id.progressRatio)).getText().toString());
        // Leaves the menu before closing the viewer.
        menu.onBackPressed();
        PdfTestSupport.close(viewer);
        String deviceA = BookPlayer.getInstance().getPreference().getDevice_key().replaceAll("-", "");
        // Waits until the server's last-read row carries this device's key; its start_index stays
        // 3.
        settleUntil(() -> {
            try {
                return deviceA.equals(StandIn.readInfo(MEMBER, BOOK, "00", "B").get(0).get("deviceKey"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("3", StandIn.readInfo(MEMBER, BOOK, "00", "B").get(0).get("start_index"));
        assertEquals(deviceA, StandIn.readInfo(MEMBER, BOOK, "00", "B").get(0).get("deviceKey"));
    }
}
