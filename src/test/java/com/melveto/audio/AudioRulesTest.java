/*
 * Drives the audio book player under Robolectric and checks behaviour a user can see: how time
 * text parses and prints, what subtitle and image a seek position shows, how tracks of one package
 * are stepped through, what happens at a track's end, and how the protected format is refused.
 * Each test puts a book into the library through AudioBooks and opens it as the shelf does. It
 * then acts on the player's views and asserts on their text, on toasts, on dialogs, or on the
 * audio player held by the BookPlayer singleton. setUp must run first, because openTrack uses the
 * manager it stores.
 */
package com.melveto.audio;

import static com.melveto.audio.AudioBooks.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.digitallibrary.R;
import com.melveto.hyoyeon.job.PreInit;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.ui.LoadActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Set;

/**
 * The rules the audio book player rests on: time text, the subtitle and image of a time, the
 * order of tracks, the end of a track, and the refusal of the protected format. The player is
 * entered as the shelf enters it, LoadActivity with the shelf's intent.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRulesTest {
    /**
     * Taken from the BookPlayer singleton in setUp, and every series lookup below goes through it.
     */
    private MyLibraryManager manager;

    @Before
    public void setUp() throws Exception {
        new PreInit().doProcess(); // device key and book folder, as the start makes them
        manager = BookPlayer.getInstance().getMyLibraryManager();
    }

    /** The player's threads end with the test. */
    @After
    public void tearDown() {
        BookPlayer.getInstance().closeOpenedAudio();
    }

    private Activity openTrack(DownloadDTO book, String split) throws Exception {
        // Looks up the series row for the book's id, AudioBooks.BOOK_NUM, the given split number
        // and "D". It then loads the shelf's intent for that row and returns the activity that
        // loading ends on.
        return AudioBooks.load(AudioBooks.loadIntent(book, manager.findSeries(book.getId(), AudioBooks.BOOK_NUM, split, "D")));
    }

    @Test
    public void timesParseFromTheirTextAndShowInMinutes() {
        // 1*3600000 + 2*60000 + 3*1000 = 3723000, and the ".45" adds 450, so the digits after the
        // dot count hundredths of a second.
        assertEquals(3723450, Vibration.parseTime("1:02:03.45"));
        assertEquals(123000, Vibration.parseTime("2:03"));
        // A lone seconds field also parses, but ".5" is read as 5 hundredths, not 5 tenths: 7000 +
        // 5*10 = 7050.
        assertEquals(7050, Vibration.parseTime("7.5"));
        // Empty text, null, a non-numeric field and four colon-separated fields all give 0 and do
        // not throw.
        assertEquals(0, Vibration.parseTime(""));
        assertEquals(0, Vibration.parseTime(null));
        assertEquals(0, Vibration.parseTime("1:x"));
        assertEquals(0, Vibration.parseTime("1:2:3:4"));
        // 125999 ms is 125 whole seconds, or 2 minutes 5 seconds. The spare 999 ms are dropped,
        // not rounded up.
        assertEquals("02:05", Vibration.makeMinuteTime(125999));
        // Minutes are never folded into hours, so 6000000 ms shows as 100 minutes with three
        // digits.
        assertEquals("100:00", Vibration.makeMinuteTime(6000000));
    }

    @Test
    public void theBarShowsTheSubtitleAndImageOfItsTime() throws Exception {
        // The positions below are in milliseconds. Together they require the first subtitle to
        // cover 750 and 1250 but not 2000, and the first image to start after 750 and by 1250.
        Activity player = openTrack(AudioBooks.putIntoLibrary(".paud"), "01");
        SeekBar bar = player.findViewById(R.id.durationBar);
        TextView subtitle = player.findViewById(R.id.subtitleTv);
        TextView time = player.findViewById(R.id.playTime);
        // Before the first subtitle and image: no text, the cover.
        AudioBooks.tapBar(bar, 250);
        assertEquals("", subtitle.getText().toString());
        assertTrue(AudioBooks.shows(player, AudioBooks.COVER));
        // Within the first subtitle and after the first image.
        AudioBooks.tapBar(bar, 1250);
        assertEquals(AudioBooks.SUBTITLE1, subtitle.getText().toString());
        assertTrue(AudioBooks.shows(player, AudioBooks.IMAGE1));
        // At 1250 ms the play time shows only whole seconds, so it reads 00:01.
        assertEquals("00:01", time.getText().toString());
        // Between subtitles the text clears; the image stays until the next one.
        AudioBooks.tapBar(bar, 2000);
        assertEquals("", subtitle.getText().toString());
        assertTrue(AudioBooks.shows(player, AudioBooks.IMAGE1));
        AudioBooks.tapBar(bar, 3000);
        assertEquals(AudioBooks.SUBTITLE2, subtitle.getText().toString());
        assertTrue(AudioBooks.shows(player, AudioBooks.IMAGE2));
        // Back before the images: the first subtitle and the cover again.
        AudioBooks.tapBar(bar, 750);
        // Seeking backward brings the cover back, so the image shown depends on the position
        // alone, not on which images have already been passed.
        assertEquals(AudioBooks.SUBTITLE1, subtitle.getText().toString());
        assertTrue(AudioBooks.shows(player, AudioBooks.COVER));
    }

    @Test
    public void aLineSeekedBackToAfterItsGapShowsAgain() throws Exception {
        Activity player = openTrack(AudioBooks.putIntoLibrary(".paud"), "01");
        SeekBar bar = player.findViewById(R.id.durationBar);
        TextView subtitle = player.findViewById(R.id.subtitleTv);
        // Showing the line, clearing it in the gap, then seeking back checks that a line once left
        // is not skipped on a later visit.
        AudioBooks.tapBar(bar, 1000);
        AudioBooks.tapBar(bar, 2000);
        assertEquals("", subtitle.getText().toString());
        AudioBooks.tapBar(bar, 1000);
        assertEquals(AudioBooks.SUBTITLE1, subtitle.getText().toString());
    }

    @Test
    public void tracksFollowTheirSplitOrderWithinThePackage() throws Exception {
        DownloadDTO book = AudioBooks.putIntoLibrary(".paud");
        // Split "02" is the package's last track, so next has nowhere to go.
        Activity player = openTrack(book, "02");
        TextView title = player.findViewById(R.id.bookTitle);
        // After the last track there is none.
        player.findViewById(R.id.nextTrackBtn).performClick();
        assertEquals(player.getString(R.string.no_more_audio), ShadowToast.getTextOfLatestToast());
        assertEquals("Track 2", title.getText().toString());
        // A double press of previous goes to the track before.
        player.findViewById(R.id.prevTrackBtn).performClick();
        player.findViewById(R.id.prevTrackBtn).performClick();
        // The earlier track loads asynchronously, so the title is polled for up to 3000 ms before
        // the split number is checked.
        waitFor(() -> "Track 1".equals(title.getText().toString()), 3000);
        assertEquals("01", BookPlayer.getInstance().getAudioPlayer().getSplitNum());
        // Clearing the toast history means the assertion below can only see a toast raised by the
        // later presses.
        ShadowToast.reset();
        // Before the first track there is none.
        AudioBooks.run(1100);
        player.findViewById(R.id.prevTrackBtn).performClick();
        player.findViewById(R.id.prevTrackBtn).performClick();
        assertEquals(player.getString(R.string.no_more_audio), ShadowToast.getTextOfLatestToast());
        assertEquals("Track 1", title.getText().toString());
    }

    @Test
    public void oneTrackModeStopsAtTheEndAndPlayStartsOver() throws Exception {
        // Threads that already exist are recorded, so the final check looks only at threads this
        // test started.
        Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        AudioBooks.outputInRealTime();
        Activity player = openTrack(AudioBooks.putIntoLibrary(".paud"), "01");
        AudioPlayer audio = BookPlayer.getInstance().getAudioPlayer();
        SeekBar bar = player.findViewById(R.id.durationBar);
        player.findViewById(R.id.playBtn).performClick();
        AudioBooks.tapBar(bar, 3500);
        waitFor(audio::isFinishedPlaying, 3000);
        waitFor(() -> !audio.isPlaying(), 1000);
        // The player finishes at 4000 ms, keeps its position at the end, and still names Track 1,
        // so in this mode it does not move on to the next split.
        assertEquals(4000, audio.getCurrPos());
        assertEquals("Track 1", ((TextView) player.findViewById(R.id.bookTitle)).getText().toString());
        player.findViewById(R.id.playBtn).performClick();
        // A second press of play starts over: the player is playing again with a position under
        // 1000 ms.
        waitFor(() -> audio.isPlaying() && audio.getCurrPos() < 1000, 1000);

        // Closing the player ends its decoding and play threads.
        BookPlayer.getInstance().closeOpenedAudio();
        // Only new threads whose names start with "AudPlayer" count, so threads left by the runner
        // cannot fail this check.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> !earlier.contains(t) && t.getName().startsWith("AudPlayer")), 1000);
    }

    @Test
    public void theProtectedFormatIsRefused() throws Exception {
        DownloadDTO book = AudioBooks.putIntoLibrary(".baud");
        SeriesDTO series = manager.findSeries(book.getId(), AudioBooks.BOOK_NUM, "01", "D");
        String path = series.getFile_name();
        // Cutting the five characters of ".baud" and adding ".hsc" creates an empty file with the
        // book file's base name.
        assertTrue(new File(path.substring(0, path.length() - 5) + ".hsc").createNewFile()); // its certificate
        Activity shown = AudioBooks.load(AudioBooks.loadIntent(book, series));
        // Loading stays on LoadActivity and shows a dialog whose message starts with the failure
        // text and contains error code 4. No audio player is left on the singleton.
        assertTrue(shown instanceof LoadActivity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("오디오실행에 실패하였습니다.") && message.contains("(오류코드:4)"));
        assertNull(BookPlayer.getInstance().getAudioPlayer());
    }
}
