package com.melveto.ui;

import static com.melveto.ui.ReaderTestSupport.importFolder;
import static com.melveto.ui.ReaderTestSupport.importThroughFileList;
import static com.melveto.ui.ReaderTestSupport.openFromShelf;
import static com.melveto.ui.ReaderTestSupport.shelf;
import static com.melveto.ui.ReaderTestSupport.tap;
import static com.melveto.ui.ReaderTestSupport.writeEpub;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.tts.TTSPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The read-aloud tests' shared steps. The device's audio output is a gate the test opens: each
 * buffer the player writes waits for one permit, as a device's output takes a buffer only when it
 * has played the one before, so the reading moves only as far as the test lets it.
 */
final class ReadAloudSupport {
    static final String TITLE = "Sample Book";
    /** Buffers played so far. */
    static final AtomicInteger played = new AtomicInteger();
    private static final Semaphore sound = new Semaphore(0);
    static NotificationPlayerService service;

    private ReadAloudSupport() {
    }

    /**
     * The first-start steps (with InitActivity's copy of the voice data), the sample book imported
     * and opened from the shelf; the audio output gate closed.
     */
    static ActivityController<Epub30ViewerActivity> openBook() throws Exception {
        gateOutput();
        importThroughFileList(writeEpub(importFolder(), "sample.epub", TITLE));
        return openFromShelf(shelf(), TITLE);
    }

    /** The audio output gate, closed, and InitActivity's first-start copy of the voice data. */
    static void gateOutput() {
        sound.drainPermits();
        played.set(0);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            played.incrementAndGet();
            sound.acquireUninterruptibly();
        });
        TTSPlayer.ttsVoiceCopyAll(RuntimeEnvironment.getApplication());
    }

    /** Ends the player's threads (the gate open, the player destroyed as the app does on exit). */
    static void release() {
        TTSPlayer player = BookPlayer.getInstance() == null ? null : BookPlayer.getInstance().getTTSPlayer();
        if (player != null) {
            player.destroy();
        }
        sound.release(1_000_000);
    }

    /** A tap in the middle of the page opens the menu; the menu screen is run. */
    static EpubMenuActivity openMenu(Epub30ViewerActivity viewer) throws InterruptedException {
        tap(viewer, viewer.getWindow().getDecorView().getWidth() / 2, 200);
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        assertEquals(EpubMenuActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(EpubMenuActivity.class, intent).setup().get();
    }

    /**
     * The system's side of TTSPlayer.play's bindService: the bind intent (the notification
     * service with the book of the screen that plays) reaches a created NotificationPlayerService,
     * whose binder the connection gets. Robolectric does not create bound services itself.
     */
    static void serveNotificationPlayer(Intent playing) {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, NotificationPlayerService.class);
        bind.putExtra("book", (DownloadDTO) playing.getParcelableExtra("book"));
        bind.putExtra("serial", (SerialSplitDTO) playing.getParcelableExtra("serial"));
        service = Robolectric.buildService(NotificationPlayerService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, NotificationPlayerService.class), service.onBind(bind));
    }

    static TTSPlayer player() {
        return BookPlayer.getInstance().getTTSPlayer();
    }

    /** The sentences highlighted so far, as {content, start, end}, from EpubDocument.drawSelection's log. */
    static List<String[]> highlights() {
        List<String[]> list = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Sooyoung-30")) {
            if (item.msg.startsWith("drawSelection:")) {
                String[] parts = item.msg.substring("drawSelection:".length()).split(",start:|,end:");
                list.add(parts);
            }
        }
        return list;
    }

    static String[] lastHighlight() {
        List<String[]> list = highlights();
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** Lets the audio output play one buffer at a time until the condition holds (at most 60 s). */
    static void speakUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 6000 && !done.getAsBoolean(); i++) {
            if (sound.availablePermits() == 0) {
                sound.release();
            }
            step();
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("not reached while reading aloud");
        }
    }

    /** Opens the audio output gate: it plays whatever it is given at once. */
    static void openOutput() {
        sound.release(1_000_000);
    }

    /** Closes the gate again: each buffer waits for speakUntil. */
    static void closeOutput() {
        sound.drainPermits();
    }

    /** Runs the main looper (and its clock) until the condition holds (at most 30 s). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(done, 3000);
    }

    /** The same for at most this many steps of 10 ms. */
    static void waitFor(BooleanSupplier done, int steps) throws InterruptedException {
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            step();
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("not reached");
        }
    }

    /** Runs the main looper for a while of real time (and as much of its clock). */
    static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            step();
        }
    }

    private static void step() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
}
