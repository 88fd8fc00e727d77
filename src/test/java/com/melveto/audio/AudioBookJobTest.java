package com.melveto.audio;

import static com.melveto.audio.AudioBooks.run;
import static com.melveto.audio.AudioBooks.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.digitallibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The run's two-track audio book, put into the library as the program does, played from the
 * shelf with every control of the player screen, the notification, a call and a headset.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioBookJobTest {
    @Test
    public void playsTheAudioBookFromTheShelf() throws Exception {
        AudioBooks.putIntoLibrary(".paud");
        AudioBooks.outputInRealTime();
        Activity shelf = AudioBooks.startToShelf();
        AudioBooks.clickShelfItem(shelf, 0); // the package shows its tracks
        Activity player = AudioBooks.openTrack(shelf, 0);
        AudioPlayer audio = BookPlayer.getInstance().getAudioPlayer();
        SeekBar bar = player.findViewById(R.id.durationBar);
        TextView title = player.findViewById(R.id.bookTitle), subtitle = player.findViewById(R.id.subtitleTv);
        assertEquals("Track 1", title.getText().toString());
        assertEquals(4000, bar.getMax());
        assertTrue(AudioBooks.shows(player, AudioBooks.COVER));

        // Play: track 1's sound goes out, the bar moves, the subtitle and image of the time show.
        player.findViewById(R.id.playBtn).performClick();
        waitFor(() -> bar.getProgress() >= 1050, 3000);
        assertEquals(AudioBooks.AMPLITUDE, AudioBooks.lastAmplitude);
        assertEquals(AudioBooks.SUBTITLE1, subtitle.getText().toString());
        assertTrue(AudioBooks.shows(player, AudioBooks.IMAGE1));
        // Pause holds the position.
        player.findViewById(R.id.playBtn).performClick();
        run(100); // the frame being played when paused ends
        long paused = audio.getCurrPos();
        run(300);
        assertFalse(audio.isPlaying());
        assertEquals(paused, audio.getCurrPos());

        // Seek by the bar to 2.3 s, play on: the vibration of 2.2-2.8 s and the image of 2.5 s.
        AudioBooks.tapBar(bar, 2300);
        assertEquals(bar.getProgress(), audio.getCurrPos());
        assertEquals(AudioBooks.SUBTITLE2, subtitle.getText().toString());
        player.findViewById(R.id.playBtn).performClick();
        waitFor(() -> bar.getProgress() >= 2600, 3000);
        assertTrue(AudioBooks.shows(player, AudioBooks.IMAGE2));
        Vibrator vibrator = (Vibrator) player.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(AudioBooks.VIBRATION_MS, shadowOf(vibrator).getMilliseconds());

        // The notification's play button pauses and resumes.
        NotificationManager notifications = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        shown.actions[1].actionIntent.send();
        waitFor(() -> !audio.isPlaying(), 1000);
        shown.actions[1].actionIntent.send();
        waitFor(audio::isPlaying, 1000);
        // A call pauses, its end resumes.
        AudioBooks.phoneCall(TelephonyManager.CALL_STATE_RINGING);
        waitFor(() -> !audio.isPlaying(), 1000);
        AudioBooks.phoneCall(TelephonyManager.CALL_STATE_IDLE);
        waitFor(audio::isPlaying, 1000);
        // Unplugging the headset pauses.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        waitFor(() -> !audio.isPlaying(), 1000);

        // Next track, then back with a double press of the previous button.
        player.findViewById(R.id.nextTrackBtn).performClick();
        waitFor(() -> "Track 2".equals(title.getText().toString()) && BookPlayer.getInstance().getAudioPlayer().getCurrPos() > 300, 3000);
        assertEquals(2 * AudioBooks.AMPLITUDE, AudioBooks.lastAmplitude);
        player.findViewById(R.id.prevTrackBtn).performClick();
        player.findViewById(R.id.prevTrackBtn).performClick();
        waitFor(() -> "Track 1".equals(title.getText().toString()) && BookPlayer.getInstance().getAudioPlayer().isPlaying(), 3000);

        // Play all: at the end of track 1, track 2 follows.
        player.findViewById(R.id.playOnceBtn).performClick();
        AudioBooks.tapBar(bar, 3600);
        waitFor(() -> "Track 2".equals(title.getText().toString()), 3000);
        waitFor(() -> BookPlayer.getInstance().getAudioPlayer().getCurrPos() > 500, 3000);

        // Pause and close: the position is saved; opening the track again restores it.
        player.findViewById(R.id.playBtn).performClick();
        run(100);
        long saved = BookPlayer.getInstance().getAudioPlayer().getCurrPos();
        player.findViewById(R.id.backBtn).performClick();
        assertTrue(player.isFinishing());
        assertEquals(saved, BookPlayer.getInstance().getMyLibraryManager()
                .getLastReadInfo(AudioBooks.BOOK_NUM, "02", "D").getMark_position());
        Activity reopened = AudioBooks.openTrack(shelf, 1);
        assertEquals(saved, BookPlayer.getInstance().getAudioPlayer().getCurrPos());
        assertEquals(saved, ((SeekBar) reopened.findViewById(R.id.durationBar)).getProgress());
        BookPlayer.getInstance().closeOpenedAudio();
    }
}
