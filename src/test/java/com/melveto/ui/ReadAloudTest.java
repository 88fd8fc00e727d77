/*
 * Drives one read-aloud session through the book viewer and its menu, checking the highlights, the
 * TTS menu, the notification and the play-time report along the way. The shared state lives in
 * ReadAloudSupport's statics: the recorded highlights, the buffer counter `played`, the foreground
 * `service` and the player. `run`, `speakUntil` and `waitFor` move time forward, and the
 * assertions read the results from those statics. Each highlight is a string array of content
 * name, start index and end index. `tearDown` releases that state after each test.
 */
package com.melveto.ui;

import static com.melveto.ui.ReadAloudSupport.TITLE;
import static com.melveto.ui.ReadAloudSupport.highlights;
import static com.melveto.ui.ReadAloudSupport.lastHighlight;
import static com.melveto.ui.ReadAloudSupport.openBook;
import static com.melveto.ui.ReadAloudSupport.openMenu;
import static com.melveto.ui.ReadAloudSupport.played;
import static com.melveto.ui.ReadAloudSupport.player;
import static com.melveto.ui.ReadAloudSupport.release;
import static com.melveto.ui.ReadAloudSupport.run;
import static com.melveto.ui.ReadAloudSupport.serveNotificationPlayer;
import static com.melveto.ui.ReadAloudSupport.service;
import static com.melveto.ui.ReadAloudSupport.speakUntil;
import static com.melveto.ui.ReadAloudSupport.waitFor;
import static com.melveto.ui.ReaderTestSupport.document;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.widget.TextView;

import com.melveto.StandIn;
import com.melveto.digitallibrary.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The menu's listen button reads the open book aloud, sentence by sentence with the sentence
 * highlighted, and turns the pages; the TTS menu and the notification pause and resume it; the
 * play time goes to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {

    /**
     * Runs after every test, passed or failed, so the session's service, player and recorded
     * highlights do not carry into another test.
     */
    @After
    public void tearDown() {
        release();
    }

    @Test
    public void listenReadsThePagesAloudAndTheMenuAndNotificationPauseAndResume() throws Exception {
        Epub30ViewerActivity viewer = openBook().get();
        EpubMenuActivity menu = openMenu(viewer);
        serveNotificationPlayer(menu.getIntent());
        menu.findViewById(R.id.listenBtn).performClick();
        // Lets 100 ms pass so the work posted by the click runs: the TTS menu fragment replaces
        // the menu, and the listen button reads "reading".
        run(100);
        assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.menuFragment) instanceof TTSMenuFragment);
        assertEquals(menu.getString(R.string.reading), ((TextView) menu.findViewById(R.id.listenBtn)).getText().toString());

        // the page's first sentences, each highlighted while it is read: "One", "web"
        speakUntil(() -> highlights().size() == 2);
        // "One" spans 0..3 in c1. "web" starts at 4, one position past that end, and runs to 7.
        assertArrayEquals(new String[]{"Text/c1.xhtml", "0", "3"}, highlights().get(0));
        assertArrayEquals(new String[]{"Text/c1.xhtml", "4", "7"}, highlights().get(1));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(TITLE, notification.extras.getString(Notification.EXTRA_TITLE));
        // Action index 1 is the one the later steps send to pause and resume. While speaking, its
        // title reads "Play".
        assertEquals("Play", notification.actions[1].title.toString());

        // pause in the TTS menu: the reading stays on its sentence; the play time is reported
        run(1500);
        // The 1500 ms run just before the click lets playing time build up. The report checked
        // below gives it as play_time=1.
        menu.findViewById(R.id.playBtn).performClick();
        run(100);
        // The player's command reads 4 after a pause and 2 after the resume below.
        assertEquals(4, player().getCommand());
        assertEquals(menu.getString(R.string.play), ((TextView) menu.findViewById(R.id.playBtnText)).getText().toString());
        // Counts the buffers played so far and opens the output for 500 ms. While paused, at most
        // one more buffer, the one already under way, may come out, and no new highlight may
        // appear.
        int buffers = played.get();
        ReadAloudSupport.openOutput();
        run(500);
        assertTrue("at most the buffer under way is played", played.get() <= buffers + 1);
        assertEquals(2, highlights().size());
        // The report goes out in the background, so this polls StandIn's device log until the
        // request shows up.
        waitFor(() -> devices().contains("app_tts_input.asp"));
        // The match stops at `device_key=`, so the key's own value is not compared.
        assertTrue(devices(), devices().contains("app_tts_input.asp {book_num=sample, split_num=00, file_type=U, device_key="));
        assertTrue(devices(), devices().contains("play_time=1, speaker=1}"));
        ReadAloudSupport.closeOutput();

        // resume in the TTS menu
        menu.findViewById(R.id.playBtn).performClick();
        run(100);
        assertEquals(2, player().getCommand());
        assertEquals(menu.getString(R.string.pause), ((TextView) menu.findViewById(R.id.playBtnText)).getText().toString());
        speakUntil(() -> highlights().size() == 3);
        // The third highlight starts at 8, the sentence after "web" (4..7). Reading resumed where
        // it paused.
        assertEquals("8", highlights().get(2)[1]);

        // the notification's play button pauses and resumes
        notification = shadowOf(service).getLastForegroundNotification();
        // Sending the action as a notification tap would sets the command to 4 (paused). The send
        // on the newly fetched notification below resumes, and the test waits until the command is
        // 2 again.
        notification.actions[1].actionIntent.send();
        run(100);
        assertEquals(4, player().getCommand());
        shadowOf(service).getLastForegroundNotification().actions[1].actionIntent.send();
        speakUntil(() -> player().getCommand() == 2);

        // the page turns when its last sentence is read; reading goes on where the page ends
        speakUntil(() -> document().getPage() == 1 && Long.parseLong(lastHighlight()[1]) >= document().getObjectIndex());
        List<String[]> read = highlights();
        String[] first = lastHighlight();
        String[] before = read.get(read.size() - 2);
        // The newest highlight starts exactly at the new page's first object. The one before it
        // ends at that same index, so the sentence cut by the page break is read on without a gap.
        assertEquals(document().getObjectIndex(), Long.parseLong(first[1]));
        assertEquals("the sentence cut by the page goes on", before[2], first[1]);
    }

    /**
     * Turns StandIn.devices' checked IOException into an AssertionError, so it can be called
     * inside the `waitFor` lambda and in assertion messages.
     */
    private static String devices() {
        try {
            return StandIn.devices();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
