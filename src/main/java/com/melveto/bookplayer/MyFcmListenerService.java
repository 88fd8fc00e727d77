/*
 * Handles push messages and token refreshes from Firebase Cloud Messaging. Each message's data map
 * is copied into a MessageDTO. An optional call_url is first fetched on a background task with the
 * device key appended. A notification is then posted on the push channel if either receive
 * preference is on. A new token is stored in the shared Preference and passed to RegisterPmsDevice
 * and RegisterGcmDevice. The pre field is set on every message before callbackUrl runs, because
 * the background task reads the device key from it.
 */
package com.melveto.bookplayer;

import android.os.AsyncTask;

import com.melveto.digitallibrary.R;
import com.melveto.hyoyeon.job.RegisterGcmDevice;
import com.melveto.hyoyeon.job.RegisterPmsDevice;
import com.melveto.hyoyeon.job.UrlGet;
import com.melveto.mylibrary.dto.MessageDTO;
import com.melveto.ui.NotificationController;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {
    private Preference pre;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        pre = BookPlayer.getInstance().getPreference();
        Map<String, String> data = remoteMessage.getData();

        MessageDTO message = new MessageDTO();
        message.setTitle(data.get("msg_title"));
        message.setContent(data.get("msg_content"));
        message.setImg_url(data.get("img_url"));
        message.setUrl(data.get("msg_url"));
        // The callback fires whenever call_url is present, even when both notification preferences
        // are off.
        String callUrl = data.get("call_url");

        if (callUrl != null) {
            callbackUrl(callUrl);
        }

        // Only the preferences decide whether to notify; a missing title or content key just
        // leaves that DTO field null.
        if (pre.isReceiveMelvetoNotification() || pre.isReceiveLibraryNotification()) {
            NotificationController controller =
                    new NotificationController(this,
                            getString(R.string.notification_channel_id_push),
                            getString(R.string.notification_channel_name_push),
                            true);
            controller.notification(message, getString(R.string.notification_channel_id_push));
        }
    }

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        Preference pre = BookPlayer.getInstance().getPreference();
        // The token is stored and saved before either register call, and both calls receive the
        // same preference object.
        pre.setGcmToken(newToken);
        pre.save();

        RegisterPmsDevice.register(pre);
        RegisterGcmDevice.register(pre);
    }

    private void callbackUrl(String gateUrl) {
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(final String... params) {
                try {
                    // The gate URL arrives percent-encoded and is decoded as UTF-8. device_key is
                    // appended with hyphens stripped, so a-b-c becomes abc. The response is
                    // ignored, and any failure is only printed.
                    String url = URLDecoder.decode(params[0], "utf-8");
                    String appendUrl = MelvetoURLUtil.appendParameter(url, "device_key", pre.getDevice_key().replaceAll("-",""));
                    UrlGet get = new UrlGet() {
                            @Override
                            public String get(String url) throws IOException {
                                return super.get(url);
                            }
                    };
                    get.get(appendUrl);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute(gateUrl);
    }

}
