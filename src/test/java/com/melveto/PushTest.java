/*
 * Tests the push path from an incoming Firebase message to the posted notification and its tap.
 * deliver builds a RemoteMessage with title, text, image, page and an encoded call-back URL. It
 * hands the message to a freshly created MyFcmListenerService on a separate thread and joins that
 * thread before returning. posted reads what NotificationManager holds through its Robolectric
 * shadow. Each test starts the app through ACTION_MAIN first, then delivers a message and waits
 * until the server log shows the call-back request.
 */
package com.melveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.firebase.messaging.RemoteMessage;
import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.MyFcmListenerService;
import com.melveto.bookplayer.Preference;
import com.melveto.ui.BookShelfActivity;
import com.melveto.ui.IntentActivity;
import com.melveto.ui.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A push message reaches MyFcmListenerService after the app has started; its notification
 * (NotificationController) carries the image from the server, and its tap opens the message's page
 * through the launcher. (The new token's registration is in StartNetworkTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The message's page; the tap is expected to carry it URL-encoded as the url parameter of a
     * move link.
     */
    private static final String PAGE = "https://www.store.example/event/view.asp?num=3";

    @Before
    public void emptyServer() {
        StandIn.clear();
    }

    /** The message as the push server sends it, delivered on a worker thread as Firebase does. */
    private static void deliver(String callNum) throws Exception {
        // call_url is URL-encoded once here, as a data value of the message.
        RemoteMessage message = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("msg_title", "새 책 소식").addData("msg_content", "이번 주에 나온 책")
                .addData("img_url", "https://downloads.example/push/banner.jpg").addData("msg_url", PAGE)
                .addData("call_url", URLEncoder.encode("http://pms.ebookshop.example/push/open.php?msg_num=" + callNum, StandardCharsets.UTF_8))
                .build();
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        // onMessageReceived runs off the main thread; join waits only for that method, and the
        // server request it causes is awaited separately with awaitDevices.
        Thread worker = new Thread(() -> service.onMessageReceived(message), "Firebase-Messaging");
        worker.start();
        worker.join();
    }

    private static List<Notification> posted() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void aPushMessageIsShownWithItsImageAndItsTapOpensThePage() throws Exception {
        // The image URL's path push/banner.jpg is served from files/push/banner.jpg, a 30 by 40
        // JPEG that the picture size checks expect.
        StandIn.put("files/push/banner.jpg", StandIn.jpeg());
        StartTest.start(new Intent(Intent.ACTION_MAIN));
        // The logged request holds the device key without hyphens, so they are stripped before
        // matching.
        String deviceKey = BookPlayer.getInstance().getPreference().getDevice_key().replaceAll("-", "");

        deliver("9");

        // Waits until one logged line to open.php carries both the message number and the device
        // key.
        StandIn.awaitDevices("pms.ebookshop.example/push/open.php", "msg_num=9", "device_key=" + deviceKey);
        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals("새 책 소식", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("이번 주에 나온 책", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The big picture is the decoded served image, so it keeps the 30 by 40 size StandIn.jpeg
        // compressed.
        Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE);
        assertEquals(30, picture.getWidth());
        assertEquals(40, picture.getHeight());

        // getSavedIntent reads the intent inside the PendingIntent without sending it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(IntentActivity.class.getName(), tap.getComponent().getClassName());
        // The tap goes to IntentActivity with a move link whose url parameter is the encoded page.
        assertEquals("bookcubedigitallibrary://move?url=" + URLEncoder.encode(PAGE, StandardCharsets.UTF_8), tap.getDataString());
        Activity shelf = StandIn.awaitNext(StandIn.launch(tap));
        assertEquals(BookShelfActivity.class, shelf.getClass());
        Activity web = StandIn.next(shelf);
        assertEquals(WebViewActivity.class, web.getClass());
        assertEquals(PAGE, web.getIntent().getStringExtra("url"));
    }

    @Test
    public void withBothPushSwitchesOffNothingIsShownButTheServerHearsOfTheMessage() throws Exception {
        StartTest.start(new Intent(Intent.ACTION_MAIN));
        Preference preference = BookPlayer.getInstance().getPreference();
        // With both switches off the test expects no notification, yet still a call-back request
        // for message 10.
        preference.setReceiveMelvetoNotification(false);
        preference.setReceiveLibraryNotification(false);

        deliver("10");

        // Only the path and message number are matched here, not the device key.
        StandIn.awaitDevices("pms.ebookshop.example/push/open.php", "msg_num=10");
        assertTrue(posted().isEmpty());
    }
}
