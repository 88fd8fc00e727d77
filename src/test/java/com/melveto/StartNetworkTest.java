/*
 * Tests three network steps of the app's start under Robolectric, each beginning with an emptied
 * StandIn. The first fills StandIn with one sample row and its cover, follows the launcher to the
 * shelf, and checks the book in the library, the cover file on disk and the shelf's list row. The
 * second keeps InitActivity's update dialog open and checks that its positive button opens the
 * page named in version.txt. The third hands a new token to the push service and polls
 * StandIn.devices() until both registrations appear.
 */
package com.melveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.MyFcmListenerService;
import com.melveto.digitallibrary.R;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.ui.BookShelfActivity;
import com.melveto.ui.InitActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start's network steps against the stand-in server: the free samples of the first start, the
 * version check and its prompt, the push token's registration.
 */
@RunWith(RobolectricTestRunner.class)
public class StartNetworkTest {
    @Before
    public void emptyServer() {
        // Runs before each test so that rows and files one test put into StandIn do not reach the
        // next.
        StandIn.clear();
    }

    @Test
    public void firstStartPutsTheFreeSamplesOnTheShelfWithTheirCovers() throws Exception {
        StandIn.rows("samples.txt", StandIn.row("book_num", "201900001", "split_num", "00", "file_type", "6",
                "title", "무료 샘플", "author", "저자", "publisher", "출판사"));
        StandIn.put("covers/201900001.jpg", StandIn.jpeg());

        // StartTest.start follows the screens, answering each dialog with its negative button, and
        // returns the screen where the chain stops.
        Activity shelf = StartTest.start(new Intent(Intent.ACTION_MAIN));

        assertEquals(BookShelfActivity.class, shelf.getClass());
        DownloadDTO sample = BookPlayer.getInstance().getMyLibraryManager().findBook("201900001");
        assertEquals(5, sample.getService_type());
        assertTrue(new File(BookPlayer.getInstance().getAppEnvironment().getDefaultBookImgPath(), "201900001.jpg").isFile());
        RecyclerView list = shelf.findViewById(R.id.bookshelf_book_list_fragment);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("무료 샘플", ((TextView) list.getChildAt(0).findViewById(R.id.row_text)).getText().toString());
        // The title is bound before settle, but the cover is checked only after it, because its
        // loading needs background work and the main-thread work that work posts.
        StartTest.settle();
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.list_img)).getDrawable());
        assertTrue(BookPlayer.getInstance().getPreference().isDownloadFreeBook());
    }

    @Test
    public void startOffersTheUpdatePageTheServerNames() throws Exception {
        StandIn.put("version.txt", "https://www.store.example/app/update.asp".getBytes());

        // StartTest.start would dismiss the update prompt with its negative button, so this test
        // launches with StandIn and waits for the dialog instead.
        Activity init = StandIn.launch(new Intent(Intent.ACTION_MAIN));
        AlertDialog update = StandIn.awaitDialog();

        assertEquals(InitActivity.class, init.getClass());
        assertEquals(init.getString(R.string.dialog_request_app_update), StandIn.message(update));
        // The VIEW intent must carry the exact URL from version.txt, so the page comes from the
        // server's answer.
        StandIn.click(update, DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(init).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.store.example/app/update.asp", view.getDataString());
    }

    @Test
    public void aNewPushTokenIsRegisteredWithBothServers() throws Exception {
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();

        service.onNewToken("push-token-1");

        // Each settle lasts at least 1 s, so this waits up to about 40 s for the device_input.asp
        // request. The recorded requests are also passed as the assertion message, so a failure
        // prints them all.
        for (int i = 0; i < 40 && !StandIn.devices().contains("device_input.asp"); i++)
            StartTest.settle();
        String devices = StandIn.devices();
        assertTrue(devices, devices.contains("pms.ebookshop.example/device/insert.php") && devices.contains("device_token=push-token-1"));
        assertTrue(devices, devices.contains("www.ebookshop.example/xml/device_input.asp") && devices.contains("gcm_id=push-token-1"));
        // One more settle lets remaining posted work run before the stored version is read.
        StartTest.settle();
        assertEquals(20217, BookPlayer.getInstance().getPreference().getVersionInt());
    }
}
