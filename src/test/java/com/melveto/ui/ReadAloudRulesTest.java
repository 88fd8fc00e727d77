/*
 * Each test opens the sample EPUB, starts reading aloud from the reader's menu or from a
 * selection, and checks the result through the sentence highlights that ReadAloudSupport reads
 * back from the log as {content, start, end}. The audio output is gated, so a test either opens it
 * fully (openOutput) or lets it through one buffer at a time (speakUntil) until a condition on
 * those highlights or on the player holds. Settings are checked both on screen and in a fresh
 * Preference read from storage. Each test leaves its player running, so tearDown must release it
 * before the next test starts.
 */
package com.melveto.ui;

import static com.melveto.ui.ReadAloudSupport.highlights;
import static com.melveto.ui.ReadAloudSupport.lastHighlight;
import static com.melveto.ui.ReadAloudSupport.openBook;
import static com.melveto.ui.ReadAloudSupport.openMenu;
import static com.melveto.ui.ReadAloudSupport.played;
import static com.melveto.ui.ReadAloudSupport.player;
import static com.melveto.ui.ReadAloudSupport.release;
import static com.melveto.ui.ReadAloudSupport.run;
import static com.melveto.ui.ReadAloudSupport.serveNotificationPlayer;
import static com.melveto.ui.ReadAloudSupport.speakUntil;
import static com.melveto.ui.ReadAloudSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.melveto.StandIn;
import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.mylibrary.dto.SeriesDTO;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The rules reading aloud rests on: the order of the sentences across pages and contents to the
 * book's end, the sleep timer, the saved settings (speed, speaker, the voice download, the
 * timer screen's switches), the pauses on a headset unplug and a phone call, and listening from a
 * selection.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudRulesTest {
    /**
     * Spine order of the sample book; an entry's position here is also its slot in the array that
     * assertReadInOrder returns.
     */
    private static final String[] CONTENTS = {"Text/c1.xhtml", "Text/c2.xhtml", "Text/c3.xhtml"};

    /**
     * JUnit runs this after each test, including failed ones, so a player thread blocked on the
     * closed audio gate does not carry over into the next test.
     */
    @After
    public void tearDown() {
        release();
    }

    /**
     * Order matters: the notification service must be served before the listen button is clicked,
     * because the click binds to it; run(100) then gives the main looper ten 10 ms steps to handle
     * the bind and start playback.
     */
    private static EpubMenuActivity listen(Epub30ViewerActivity viewer) throws InterruptedException {
        EpubMenuActivity menu = openMenu(viewer);
        serveNotificationPlayer(menu.getIntent());
        menu.findViewById(R.id.listenBtn).performClick();
        run(100);
        return menu;
    }

    /** The length of the text of the sample book's twelve filler paragraphs, each after a line break. */
    private static int filler() {
        // For i from 0 to 9 each paragraph adds 1 + 77 = 78 characters, and for i of 10 and 11 the
        // two-digit number makes it 79, so the total is 780 + 158 = 938.
        int length = 0;
        for (int i = 0; i < 12; i++) {
            length += 1 + ("Paragraph " + i + " of plain words that fill the page line after line until it wraps.").length();
        }
        return length;
    }

    @Test
    public void sentencesRunInOrderAcrossPagesAndContentsToTheEndOfTheBook() throws Exception {
        Epub30ViewerActivity viewer = openBook().get();
        listen(viewer);
        ReadAloudSupport.openOutput();
        // The null check comes first because lastHighlight returns null before any sentence is
        // highlighted; the output is already open, so reading runs freely until the last content
        // is reached.
        waitFor(() -> lastHighlight() != null && lastHighlight()[0].equals(CONTENTS[2])
                && player().getCommand() == 3 && !player().isTTSNextBook());

        long[] lastEnd = assertReadInOrder(highlights());
        // With filler() at 938, chapter two ends at 3 + 938 + 6 + 938 = 1885.
        assertEquals("Two".length() + filler() + "\nLater".length() + filler(), lastEnd[1]);
        // 5 + 938 = 943, the full length of the last content.
        assertEquals("the book is read to its end", "Three".length() + filler(), lastEnd[2]);
        assertEquals(CONTENTS[2], ReaderTestSupport.document().getContentName());
    }

    @Test
    public void scrollViewReadsOnAcrossViewsAndContents() throws Exception {
        BookPlayer.getInstance().getPreference().setScrollView(true);
        Epub30ViewerActivity viewer = openBook().get();
        listen(viewer);
        // A start past 0 in the second content shows that reading has gone on from the first
        // content's last view into the next content.
        speakUntil(() -> lastHighlight() != null && lastHighlight()[0].equals(CONTENTS[1]) && Long.parseLong(lastHighlight()[1]) > 0);
        long[] lastEnd = assertReadInOrder(highlights());
        // The literal is 24 characters long, so chapter one ends at 24 + 938 = 962.
        assertEquals("chapter one is read to its end", "One\nweb\nto three\nNote1\n\uFFFC".length() + filler(), lastEnd[0]);
        assertTrue(ReaderTestSupport.document().getScrollY() > 0);
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void twoPageViewReadsTheRightPageAfterTheLeftToTheEnd() throws Exception {
        Epub30ViewerActivity viewer = openBook().get();
        // The xlarge-land qualifier is what makes the document lay out two pages at once; the
        // assertion guards that precondition.
        assertTrue(ReaderTestSupport.document().isTwoPageView());
        listen(viewer);
        ReadAloudSupport.openOutput();
        waitFor(() -> lastHighlight() != null && lastHighlight()[0].equals(CONTENTS[2]) && player().getCommand() == 3);
        long[] lastEnd = assertReadInOrder(highlights());
        assertEquals("Three".length() + filler(), lastEnd[2]);
    }

    /**
     * Sentences in spine order, each content from its start, none skipping text or read twice
     * (between two sentences at most the line breaks and image around a paragraph); returns the
     * end of the last sentence read of each content.
     */
    private static long[] assertReadInOrder(List<String[]> read) {
        // content is the spine index currently being read and end is the end offset of the
        // previous sentence; both start at the first content and offset 0.
        int content = 0;
        long end = 0;
        long[] lastEnd = new long[3];
        for (String[] sentence : read) {
            // indexOf returns -1 for a name not in CONTENTS, which then fails the spine-order
            // assertion below.
            int index = java.util.Arrays.asList(CONTENTS).indexOf(sentence[0]);
            long start = Long.parseLong(sentence[1]);
            // A change of content must move exactly one step forward and start at offset 0; the
            // previous end is not compared across contents.
            if (index != content) {
                assertEquals("contents in spine order", content + 1, index);
                assertEquals("a content is read from its start", 0, start);
                content = index;
            } else if (end > 0) {
                assertTrue("no text is skipped or read twice: " + end + " -> " + start, start >= end && start - end <= 3);
            }
            end = Long.parseLong(sentence[2]);
            lastEnd[index] = end;
        }
        return lastEnd;
    }

    @Test
    public void atTheEndOfASeriesVolumeReadingGoesOnInTheNextVolume() throws Exception {
        // The audio gate is set up here directly because this test opens its book from a series
        // rather than through openBook.
        ReadAloudSupport.gateOutput();
        ReaderTestSupport.series(2, 2);
        Epub30ViewerActivity viewer = ReaderTestSupport.openFromSeries("Volume 1").get();

        listen(viewer);
        ReadAloudSupport.openOutput();
        // Robolectric does not launch started activities, so the test waits for the intent and
        // then builds each screen itself.
        waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        Intent next = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ViewNextBookActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("v2", ((SeriesDTO) next.getParcelableExtra("series")).getBook_num());
        String[] end = lastHighlight();
        assertEquals(CONTENTS[2], end[0]);
        assertEquals("Three".length() + filler(), Long.parseLong(end[2]));
        // The count taken before volume two opens is the index of volume two's first highlight.
        int read = highlights().size();

        ViewNextBookActivity loading = Robolectric.buildActivity(ViewNextBookActivity.class, next).setup().get();
        waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
        Robolectric.buildActivity(Epub30ViewerActivity.class, shadowOf(loading).getNextStartedActivity()).setup();
        waitFor(() -> highlights().size() > read + 2);
        assertEquals("Volume 2", ReaderTestSupport.document().getTitle());
        // Volume two starts again at offset 0 of its first content, and its second sentence starts
        // one character after the first one ends.
        assertArrayEquals(new String[]{CONTENTS[0], "0", "3"}, highlights().get(read));
        assertArrayEquals(new String[]{CONTENTS[0], "4", "7"}, highlights().get(read + 1));
        assertTrue(player().isPlaying());
    }

    @Test
    public void sleepTimerPausesReadingWhenItRunsOutAndTheTimerScreenKeepsItsSettings() throws Exception {
        Epub30ViewerActivity viewer = openBook().get();
        EpubMenuActivity menu = listen(viewer);
        speakUntil(() -> highlights().size() == 1);

        menu.findViewById(R.id.settingBtn).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        ActivityController<TTSSettingActivity> settings = Robolectric.buildActivity(TTSSettingActivity.class, intent).setup();
        TTSSettingActivity screen = settings.get();
        // Each click lowers the minute count by one step, and four clicks must end at "01".
        for (int i = 0; i < 4; i++) {
            screen.findViewById(R.id.minDownBtn).performClick();
        }
        assertEquals("01", ((TextView) screen.findViewById(R.id.minText)).getText().toString());
        ((SwitchCompat) screen.findViewById(R.id.ttsSeriesPlaySwitch)).setChecked(false);
        ((SwitchCompat) screen.findViewById(R.id.ttsSkipTextInBracketSwitch)).setChecked(false);
        screen.findViewById(R.id.timerStartBtn).performClick();
        // The timer is kept in milliseconds: one minute is 60,000.
        assertEquals(60_000, player().getTimer());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.timerStopBtn).getVisibility());

        // one minute later the reading pauses on its sentence
        waitFor(() -> player().getCommand() == 4, 7500);
        assertEquals(0, player().getTimer());
        run(100);
        assertEquals("00 : 00 : 00", ((TextView) screen.findViewById(R.id.timerText)).getText().toString());
        // Only one sentence was let through the gate before the timer ran out, so no new highlight
        // appears.
        assertEquals(1, highlights().size());

        // The settings screen is closed through its whole lifecycle first, so that its settings
        // are saved before a new Preference reads them.
        settings.pause().stop().destroy();
        Preference saved = new Preference(RuntimeEnvironment.getApplication());
        assertEquals(1, saved.gettMin());
        assertFalse(saved.isTtsSerieseAutoPlay());
        assertFalse(saved.isTtsSkipInTextBracket());
    }

    @Test
    public void speedSpeakerAndDownloadedVoiceAreSavedAndUsed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a speaker number 2 kept from before: Korean reads with speaker 1, and that is saved
        app.getSharedPreferences("MainActivity", 0).edit().putInt("ttsSpk", 2).commit();
        BookPlayer.getInstance().getPreference().setTtsSpk(2);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The archive holds one 64-byte entry at en_us/richard.dat, the path the download step
        // must later unpack under DioTTSMini.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("en_us/richard.dat"));
            out.write(new byte[64]);
            out.closeEntry();
        }
        StandIn.put("files/TTS/richard_en_us.zip", zip.toByteArray());

        Epub30ViewerActivity viewer = openBook().get();
        EpubMenuActivity menu = listen(viewer);
        assertEquals(1, new Preference(app).getTtsSpk());

        // speed: a long sentence at 100, then at 60 (two steps down), saved and shown
        speakUntil(() -> highlights().size() == 5);
        // at100 counts the buffers played while the sixth sentence is spoken at speed 100.
        int before = played.get();
        speakUntil(() -> highlights().size() == 6);
        int at100 = played.get() - before;
        menu.findViewById(R.id.speedBtn).performClick();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.ttsSpeedLayout).getVisibility());
        menu.findViewById(R.id.downBtn).performClick();
        menu.findViewById(R.id.downBtn).performClick();
        assertEquals(60, new Preference(app).getTtsSpeed());
        assertEquals("x0.6", ((TextView) menu.findViewById(R.id.speedBtn)).getText().toString());
        // The sentence under way when the speed changes is waited out and not measured, so only a
        // sentence spoken entirely at 60 is counted.
        int replays = highlights().size();
        speakUntil(() -> highlights().size() > replays);
        before = played.get();
        int count = highlights().size();
        speakUntil(() -> highlights().size() > count);
        int at60 = played.get() - before;
        // Speaking at 60 must take at least one and a half times as many buffers: with 4 buffers
        // at 100, at least 6 are needed at 60.
        assertTrue(at100 + " buffers at 100, " + at60 + " at 60", at60 * 10 >= at100 * 15);

        // speaker: the other Korean voice
        menu.findViewById(R.id.speakerBtn).performClick();
        menu.findViewById(R.id.heajinBtn).performClick();
        assertEquals(10, new Preference(app).getTtsSpk());
        int spoken = highlights().size();
        speakUntil(() -> highlights().size() > spoken);

        // the English voice: downloaded into the voice folder, then chosen
        menu.findViewById(R.id.speakerBtn).performClick();
        menu.findViewById(R.id.speakerDownloadBtn).performClick();
        StandIn.click(StandIn.dialog(), DialogInterface.BUTTON_POSITIVE);
        File voice = new File(app.getFilesDir(), "DioTTSMini/en_us/richard.dat");
        // Both must hold: the voice file on disk and the preference flag that the download
        // finished.
        waitFor(() -> voice.isFile() && new Preference(app).isTtsSpkRichadDownload());
        // Once it is unpacked, the downloaded archive must not stay in the voice folder.
        assertFalse(new File(app.getFilesDir(), "DioTTSMini/richard_en_us.zip").exists());
        run(100);
        menu.findViewById(R.id.speakerBtn).performClick();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.richardBtn).getVisibility());
        menu.findViewById(R.id.richardBtn).performClick();
        StandIn.click(StandIn.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, new Preference(app).getTtsLang());
        int english = highlights().size();
        speakUntil(() -> highlights().size() > english);
        assertEquals(2, player().getCommand());
    }

    @Test
    public void headsetUnplugAndPhoneCallPauseReading() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Epub30ViewerActivity viewer = openBook().get();
        EpubMenuActivity menu = listen(viewer);
        speakUntil(() -> highlights().size() == 1);

        // the headset state a device sends on registration, then the unplug
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        run(50);
        assertEquals(2, player().getCommand());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        run(50);
        assertEquals(4, player().getCommand());
        // The unplug pause is not marked as a phone-call pause, so only the call below expects an
        // automatic resume.
        assertFalse(player().isPhonecallControl());
        menu.findViewById(R.id.playBtn).performClick();
        speakUntil(() -> player().getCommand() == 2);

        // a call rings: paused; it ends: resumed
        phoneCall(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(4, player().getCommand());
        assertTrue(player().isPhonecallControl());
        phoneCall(TelephonyManager.CALL_STATE_IDLE);
        // Reaching command 2 again, as playback had before the call, shows that reading resumed by
        // itself once the call state went idle.
        speakUntil(() -> player().getCommand() == 2);
    }

    @Test
    public void listenFromHereStartsAtTheSelection() throws Exception {
        Epub30ViewerActivity viewer = openBook().get();
        serveNotificationPlayer(viewer.getIntent());
        // the selection a long press makes
        ReflectionHelpers.setField(viewer, "selectionHref", CONTENTS[0]);
        ReflectionHelpers.setField(viewer, "selectionStart", 40L);
        ReflectionHelpers.setField(viewer, "selectionEnd", 50L);
        viewer.findViewById(R.id.scrap_menu1).findViewById(R.id.tts_listenBtn).performClick();
        speakUntil(() -> highlights().size() == 2);
        // The first sentence starts at the selection start, not at the start of its sentence, and
        // the next one starts one character after it ends.
        assertArrayEquals(new String[]{CONTENTS[0], "40", "102"}, highlights().get(0));
        assertArrayEquals(new String[]{CONTENTS[0], "103", "180"}, highlights().get(1));
    }

    private static void phoneCall(int state) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Setting the shadow's call state alone is not enough: the broadcast is what tells the
        // app's receiver that the state changed.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state, "01012345678");
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        run(100);
    }
}
