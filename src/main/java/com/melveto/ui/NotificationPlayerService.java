/*
 * Runs a bound service that mirrors the app's audiobook or text-to-speech player in a foreground
 * media notification and a media session. onBind reads the intent extras, loads the cover, title
 * and author, creates the session and builds the first notification. Clients then use the returned
 * binder to call updateNotificationPlayer and setPlaybackState as playback changes. Notification
 * buttons and hardware media keys both end as broadcasts such as AUDIO_NOTIFICATION_PLAY or
 * TTS_NOTIFICATION_PLAY, so this service only reads player state and never calls the players'
 * controls. The isAudioBook flag picks the audio or TTS variant at every step.
 */
package com.melveto.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.melveto.audio.AudioPlayer;
import com.melveto.bookplayer.BookPlayer;
import com.melveto.epubreader.EpubDocument;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.openoz.R;
import com.melveto.tts.TTSPlayer;

import java.io.File;

public class NotificationPlayerService extends Service {
    /**
     * Id under which the notification is posted by startForeground; every rebuild reuses it, so
     * each new notification replaces the previous one.
     */
    private static final int NOTIFICATION_PLAYER = 15882925;
    private final IBinder playerBinder = new PlayerBinder();
    private DownloadDTO book;
    private SerialSplitDTO serial;
    private boolean isAudioBook;
    private String title;
    private String author;
    private Bitmap coverBitmap;
    private NotificationManagerBuilder notificationManagerBuilder;
    private MediaSessionCompat mediaSession;

    /**
     * Counts headset-hook presses inside the current 500 ms window; it is static, so it is shared
     * by every instance of the service.
     */
    private static int pushHeadSetHook = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // The book info must be filled before updateNotificationPlayer, because the notification
        // reads title, author and coverBitmap.
        book = intent.getParcelableExtra("book");
        serial = intent.getParcelableExtra("serial");
        isAudioBook = intent.getBooleanExtra("isAudioBook", false);
        if (isAudioBook) {
            makeBookInfoAudioBook();
        } else {
            makeBookInfoTTS();
        }
        // The session must exist before the first notification is built, since onPreExecute calls
        // setPlaybackState, which writes to mediaSession.
        createMediaSession();
        updateNotificationPlayer();
        return playerBinder;
    }

    @Override
    public void onDestroy() {
        // State 0 falls into the default case of setPlaybackState, so the session reports
        // STATE_NONE before it is released.
        setPlaybackState(0);
        mediaSession.release();
        super.onDestroy();
    }

    private void makeBookInfoAudioBook() {
        AudioPlayer audioPlayer = BookPlayer.getInstance().getAudioPlayer();
        // The cover is looked up as <default image path>/<book number>.jpg; if no such file exists
        // the launcher icon is used instead.
        File imgFile = new File(BookPlayer.getInstance().getAppEnvironment().getDefaultBookImgPath() + "/" + audioPlayer.getBookNum() + ".jpg");
        if (imgFile.exists()) {
            coverBitmap = BookPlayer.resizeCoverImg(BitmapFactory.decodeFile(imgFile.getAbsolutePath()));
        } else {
            coverBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        }
        title = audioPlayer.getTitle();
        author = audioPlayer.getAuthor();
    }

    private void makeBookInfoTTS() {
        EpubDocument epubDocument = BookPlayer.getInstance().getEpubDocument();
        File imgFile = new File(BookPlayer.getInstance().getAppEnvironment().getDefaultBookImgPath() + "/" + epubDocument.getBookNum() + ".jpg");
        if (imgFile.exists()) {
            coverBitmap = BookPlayer.resizeCoverImg(BitmapFactory.decodeFile(imgFile.getAbsolutePath()));
        } else {
            coverBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        }
        // With a serial extra the title becomes the book title, a space, the serial count and a
        // fixed suffix; without one it is the EPUB document's title.
        if (serial != null) {
            title = book.getTitle() + " " + serial.getSerialcount() + "화";
        } else {
            title = epubDocument.getTitle();
        }
        // The author always comes from the book extra, so the TTS path expects onBind to receive a
        // "book" parcelable.
        author = book.getAuthor();
    }

    private void createMediaSession() {
        mediaSession = new MediaSessionCompat(getApplicationContext(), NotificationPlayerService.class.getSimpleName());
        // These flags let the session receive hardware media buttons and transport controls, which
        // reach the callback below.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                String action = mediaButtonEvent.getAction();
                if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                    KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    // Only key-down events are handled, so each physical press is counted once
                    // rather than once for down and once for up.
                    if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (event.getKeyCode()) {
                            case KeyEvent.KEYCODE_HEADSETHOOK:
                                // single press toggles playback, double press skips forward
                                pushHeadSetHook++;

                                // Only the first press schedules the runnable; later presses
                                // within 500 ms just raise the counter. Example: two presses give
                                // 2 when it runs, so the audio path sends FORWARD; three presses
                                // give 3, which hits the default case and sends nothing.
                                Handler handler = new Handler();
                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        switch (pushHeadSetHook) {
                                            case 1:
                                                if (isAudioBook) {
                                                    sendBroadcast(new Intent("AUDIO_NOTIFICATION_PLAY"));
                                                } else {
                                                    sendBroadcast(new Intent("TTS_NOTIFICATION_PLAY"));
                                                }
                                                break;
                                            case 2:
                                                if (isAudioBook) {
                                                    sendBroadcast(new Intent("AUDIO_NOTIFICATION_FORWARD"));
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // Resetting here closes the window, so the next press
                                        // starts a new count and schedules a new runnable.
                                        pushHeadSetHook = 0;
                                    }
                                };
                                if (pushHeadSetHook == 1) {
                                    handler.postDelayed(r, 500);
                                }
                                break;
                            // PAUSE, PLAY and PLAY_PAUSE all send the same play broadcast; no
                            // separate pause broadcast exists here.
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                if (isAudioBook) {
                                    sendBroadcast(new Intent("AUDIO_NOTIFICATION_PLAY"));
                                } else {
                                    sendBroadcast(new Intent("TTS_NOTIFICATION_PLAY"));
                                }
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                if (isAudioBook) {
                                    sendBroadcast(new Intent("AUDIO_NOTIFICATION_PLAY"));
                                } else {
                                    sendBroadcast(new Intent("TTS_NOTIFICATION_PLAY"));
                                }
                                break;
                            // Skipping forward exists only for audiobooks; in TTS mode the NEXT
                            // key is ignored.
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                if (isAudioBook) {
                                    sendBroadcast(new Intent("AUDIO_NOTIFICATION_FORWARD"));
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // The superclass still receives the event after the broadcasts above have been
                // sent.
                return super.onMediaButtonEvent(mediaButtonEvent);
            }
        });

        mediaSession.setActive(true);
    }

    public void setPlaybackState(int playerState) {
        int mediaSessionState;
        // Player states 2 and 5 map to PLAYING, 4 maps to PAUSED, and any other value, including 0
        // from onDestroy, maps to NONE.
        switch (playerState) {
            case 2:
            case 5:
                mediaSessionState = PlaybackStateCompat.STATE_PLAYING;
                break;
            case 4:
                mediaSessionState = PlaybackStateCompat.STATE_PAUSED;
                break;
            default:
                mediaSessionState = PlaybackStateCompat.STATE_NONE;
                break;
        }

        // Position is reported as unknown with speed 0, and only play, pause and play/pause are
        // advertised, not skipping.
        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_PLAY
                                | PlaybackStateCompat.ACTION_PAUSE
                                | PlaybackStateCompat.ACTION_PLAY_PAUSE
                )
                .setState(mediaSessionState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0)
                .build();

        mediaSession.setPlaybackState(state);
    }

    /**
     * Routes an in-app key event through the session controller, so it goes through the same
     * onMediaButtonEvent handling as a hardware button.
     */
    public void dispatchMediaButtonEvent(KeyEvent event) {
        mediaSession.getController().dispatchMediaButtonEvent(event);
    }

    public void updateNotificationPlayer() {
        // A pending builder is cancelled first; a cancelled AsyncTask does not run onPostExecute,
        // so an older task cannot post its notification after a newer one.
        cancelNotiBuilder();
        notificationManagerBuilder = new NotificationManagerBuilder(this);
        notificationManagerBuilder.execute();
    }

    private void cancelNotiBuilder() {
        if (notificationManagerBuilder != null) {
            notificationManagerBuilder.cancel(true);
            notificationManagerBuilder = null;
        }
    }

    /**
     * Returned from onBind so that bound clients can reach this instance and call its public
     * methods.
     */
    public class PlayerBinder extends Binder {
        public NotificationPlayerService getService() {
            return NotificationPlayerService.this;
        }
    }

    /**
     * Prepares the builder and the session state on the main thread in onPreExecute, builds the
     * Notification in the background, and posts it in onPostExecute back on the main thread.
     */
    private class NotificationManagerBuilder extends AsyncTask<Void, Void, Notification> {
        private Context context;
        private NotificationCompat.Builder notificationBuilder;

        private NotificationManagerBuilder(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isAudioBook) {
                // The audio player only reports playing or not, so it is turned into state 5 or 4
                // to match the values setPlaybackState and makeNotificationBuilder expect; TTS
                // supplies its own command value.
                int command = BookPlayer.getInstance().getAudioPlayer().isPlaying() ? 5 : 4;
                makeNotificationBuilder(command);
                setPlaybackState(command);
            } else {
                TTSPlayer ttsPlayer = BookPlayer.getInstance().getTTSPlayer();
                makeNotificationBuilder(ttsPlayer.getCommand());
                setPlaybackState(ttsPlayer.getCommand());
            }

        }

        @Override
        protected Notification doInBackground(Void... voids) {
            // Relies on onPreExecute having already set notificationBuilder for this task.
            return notificationBuilder.build();
        }

        @Override
        protected void onPostExecute(Notification notification) {
            super.onPostExecute(notification);
            try {
                // A NotificationController is created for the TTS channel id and name just before
                // startForeground. If either call throws, the exception is caught and printed, and
                // startForeground is skipped when the controller throws.
                new NotificationController(context,
                        getString(com.melveto.digitallibrary.R.string.notification_channel_id_tts),
                        getString(com.melveto.digitallibrary.R.string.notification_channel_name_tts), false);
                startForeground(NOTIFICATION_PLAYER, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void makeNotificationBuilder(int playerState) {
            notificationBuilder = new NotificationCompat.Builder(context, getString(com.melveto.digitallibrary.R.string.notification_channel_id_tts));
            // Only state 4 shows the play icon; any other state shows pause. Example: a paused
            // audiobook gives command 4, so the button offers play.
            int playResId = playerState == 4 ? com.melveto.digitallibrary.R.drawable.notification_tts_play : com.melveto.digitallibrary.R.drawable.notification_tts_pause;
            int smallIconId;
            // The status-bar icon is ic_stat when hasMarshmallow returns true, and the launcher
            // icon otherwise.
            if (BookPlayer.hasMarshmallow()) {
                smallIconId = com.melveto.digitallibrary.R.drawable.ic_stat;
            } else {
                smallIconId = R.drawable.ic_launcher;
            }

            if (isAudioBook) {
                Intent playIntent = new Intent("AUDIO_NOTIFICATION_PLAY");
                Intent prevIntent = new Intent("AUDIO_NOTIFICATION_BACKWARD");
                Intent nextIntent = new Intent("AUDIO_NOTIFICATION_FORWARD");
                // All three broadcasts use request code 0, but their actions differ, so they stay
                // three separate PendingIntents; FLAG_UPDATE_CURRENT refreshes an existing one
                // instead of creating a duplicate.
                PendingIntent playPendingIntent = PendingIntent.getBroadcast(context, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                PendingIntent prevPendingIntent = PendingIntent.getBroadcast(context, 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Intent notificationIntent = new Intent(context, AudioActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Compact view indices 0, 1 and 2 show backward, play and forward in that order.
                notificationBuilder.setSmallIcon(smallIconId)
                        .setLargeIcon(coverBitmap)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setColor(ContextCompat.getColor(context, com.melveto.digitallibrary.R.color.notification_player_background))
                        .setWhen(System.currentTimeMillis())
                        .setShowWhen(false)
                        .setContentTitle(title)
                        .setContentText(author)
                        .setContentIntent(pendingIntent)
                        .addAction(com.melveto.digitallibrary.R.drawable.notification_tts_backward, "Backward", prevPendingIntent)
                        .addAction(playResId, "Play", playPendingIntent)
                        .addAction(com.melveto.digitallibrary.R.drawable.notification_tts_forward, "Forward", nextPendingIntent)
                        .setStyle(new MediaStyle().setShowActionsInCompactView(0, 1, 2));

            } else {
                // TTS has only a play broadcast; tapping the notification opens the EPUB viewer
                // instead of the audio screen.
                Intent playIntent = new Intent("TTS_NOTIFICATION_PLAY");
                Intent notificationIntent = new Intent(context, Epub30ViewerActivity.class);
                PendingIntent playPendingIntent = PendingIntent.getBroadcast(context, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Two transparent "None" actions that reopen the viewer flank the play action, so
                // it keeps the middle slot, index 1, in the compact view.
                notificationBuilder.setSmallIcon(smallIconId)
                        .setLargeIcon(coverBitmap)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setColor(ContextCompat.getColor(context, com.melveto.digitallibrary.R.color.notification_player_background))
                        .setWhen(System.currentTimeMillis())
                        .setShowWhen(false)
                        .setContentTitle(title)
                        .setContentText(author)
                        .setContentIntent(pendingIntent)
                        .addAction(android.R.color.transparent, "None", pendingIntent)
                        .addAction(playResId, "Play", playPendingIntent)
                        .addAction(android.R.color.transparent, "None", pendingIntent)
                        .setStyle(new MediaStyle().setShowActionsInCompactView(0, 1, 2));
            }
        }
    }
}
