/*
 * Posts notifications built from a MessageDTO on a given channel, optionally with a downloaded
 * picture. The constructor makes sure the channel exists on Oreo and later. notification builds
 * and posts each message with a tap action that opens IntentActivity, and it uses loadBitmap to
 * fetch the picture over HTTP when the network is up. The NotificationManager is fetched lazily
 * and cached for each instance, while the id counter NID is static and shared by all instances.
 */
package com.melveto.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.digitallibrary.R;
import com.melveto.mylibrary.dto.MessageDTO;

import java.io.BufferedInputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class NotificationController {

    /**
     * Incremented after each post, so successive notifications get the ids 0, 1, 2 and so on, and
     * none replaces an earlier one while the process lives.
     */
    private static int NID;
    private Context context;
    private NotificationManager notificationManager;

    public NotificationController(Context context, String channelId, String channelName, boolean channelAlarm) {
        this.context = context;
        // Channels exist only from Oreo on. A channel that already exists with this id is left
        // untouched, so a different name or alarm flag passed later does not change it.
        if (BookPlayer.hasOreo()) {
            if (getNotificationManager().getNotificationChannel(channelId) == null) {
                createNotificationChannel(channelId, channelName, channelAlarm);
            }
        }
    }

    private void createNotificationChannel(String channelId, String channelName, boolean channelAlarm) {
        int importance = NotificationManager.IMPORTANCE_LOW;
        // Alarm channels get high importance and show a badge; the others get low importance and
        // no badge. Both kinds enable red lights and vibration and show full content on the lock
        // screen.
        if(channelAlarm) importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.enableVibration(true);
        notificationChannel.setShowBadge(channelAlarm);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        getNotificationManager().createNotificationChannel(notificationChannel);
    }

    public void notification(MessageDTO messageDTO,  String channelId) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_stat) //required
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification))
                .setColor(context.getResources().getColor(R.color.notification_title))
                .setContentTitle(messageDTO.getTitle()) //required
                .setContentText(messageDTO.getContent()) //required
                .setTicker(messageDTO.getTitle())
                .setPriority(Notification.PRIORITY_MAX) // deprecated in API 26, still used below 26
                .setAutoCancel(true);

        Intent intent = new Intent(context, IntentActivity.class);
        // A non-empty url is URL-encoded as UTF-8 and passed as the url query parameter of the
        // app's own move link, so characters such as & or = in it do not break the link. Without a
        // url the intent carries no data.
        if(messageDTO.getUrl()!=null && !"".equals(messageDTO.getUrl())) {
            try {
                intent.setData(Uri.parse("bookcubedigitallibrary://move?url=" + URLEncoder.encode(messageDTO.getUrl(), "utf-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent with request code 0 and
        // replaces its extras with this intent's extras.
        PendingIntent pendingIntent= PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        Notification notification = null;
        String img_url = messageDTO.getImg_url();
        // The picture is fetched only when the network is connected and an image url is present; a
        // failed download falls back to the plain notification built below.
        if(BookPlayer.getInstance().isConnectedNetwork() && img_url!=null && !"".equals(img_url)){
            Bitmap image = loadBitmap(img_url);
            if(image!=null) {

                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                        .bigPicture(image)
                        .setBigContentTitle(messageDTO.getTitle())
                        .setSummaryText(messageDTO.getContent());

                notificationBuilder.setStyle(bigPictureStyle);

                notification = notificationBuilder.build();
                // From Jelly Bean up to, but not including, Nougat, the expanded view is replaced
                // by the custom notification layout, filled with the small icon, title, text,
                // current time and picture.
                if (BookPlayer.hasJellyBean() && !BookPlayer.hasNougat()) {
                    RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.notification);
                    remoteView.setImageViewResource(androidx.media.R.id.icon, R.drawable.ic_stat);
                    remoteView.setTextViewText(androidx.media.R.id.title, messageDTO.getTitle());
                    remoteView.setTextViewText(androidx.media.R.id.text, messageDTO.getContent());
                    remoteView.setViewVisibility(androidx.media.R.id.time, View.VISIBLE);
                    remoteView.setLong(androidx.media.R.id.time, "setTime", System.currentTimeMillis());
                    remoteView.setImageViewBitmap(R.id.big_picture, image);
                    notification.bigContentView = remoteView;

                }
            }else{
                notification = notificationBuilder.build();
            }

        }else{
            notification = notificationBuilder.build();
        }

        // The post-increment uses the current NID as this notification's id, then advances the
        // counter.
        getNotificationManager().notify(NID++,notification);
    }


    /**
     * Fetched from the system on first use and cached for this instance.
     */
    private NotificationManager getNotificationManager(){
        if(notificationManager==null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * Downloads and decodes on the calling thread and blocks until done. Any exception gives null,
     * and decodeStream also returns null for data it cannot decode; the connection is disconnected
     * in finally on both paths.
     */
    private Bitmap loadBitmap(String url){
        HttpURLConnection conn = null;
        Bitmap bitmap = null;

        try{
            URL aURL = new URL(url);
            conn = (HttpURLConnection)aURL.openConnection();
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            bitmap = BitmapFactory.decodeStream(bis);
            bis.close();
        }catch(Exception e){
            return null;
        }finally{
            if(conn!=null)
                conn.disconnect();
        }
        return bitmap;
    }
}
