/*
 * Tests the app lock PIN entered on LockNumberActivity from three places. The settings screen
 * starts it to set, change or release a PIN, and InitActivity starts it to check the PIN at
 * start-up. The callerActivity extra selects the mode: 2 for the start check, 3 for a change and 4
 * for a release. The lock screen's result code reports the outcome. Each flow is started for a
 * result, answered on the lock screen, and handed back to its caller with returnTo. The stored
 * preference is then checked through stored().
 */
package com.melveto.ui;

import static com.melveto.ui.ShelfSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.melveto.digitallibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The app lock PIN (LockNumberActivity) set, changed and released from the settings, checked at start. */
@RunWith(RobolectricTestRunner.class)
public class LockNumberTest {

    /**
     * Indexed by digit value, so KEYS[d] is the pad key for digit d.
     */
    private static final int[] KEYS = {R.id.number_pad_0, R.id.number_pad_1, R.id.number_pad_2, R.id.number_pad_3, R.id.number_pad_4,
            R.id.number_pad_5, R.id.number_pad_6, R.id.number_pad_7, R.id.number_pad_8, R.id.number_pad_9};

    /**
     * Taps one key per character. digit - '0' turns '7' into index 7, so only the characters 0 to
     * 9 are valid input.
     */
    static void pin(Activity lock, String digits) {
        for (char digit : digits.toCharArray())
            lock.findViewById(KEYS[digit - '0']).performClick();
    }

    /** Opens the lock screen that the caller started for a result. */
    private static LockNumberActivity lockScreen(IntentForResult started) {
        // Asserts the caller really started the lock screen, then builds that screen from the same
        // intent so it gets the caller's extras.
        assertEquals(LockNumberActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(LockNumberActivity.class, started.intent).setup().get();
    }

    /** Hands the finished lock screen's result back to its caller. */
    private static void returnTo(Activity caller, IntentForResult started, Activity lock) throws InterruptedException {
        // Only a finished lock screen has a final result to return.
        assertTrue(lock.isFinishing());
        shadowOf(caller).receiveResult(started.intent, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
        // Lets the caller react to the result before the test reads its state.
        settle();
    }

    /** The launcher run up to the lock check of InitActivity. */
    private static InitActivity startToLockCheck() throws InterruptedException {
        // Starts from the launcher's main intent. follow then asserts that InitActivity is the
        // next activity started.
        IntentActivity launcher = Robolectric.buildActivity(IntentActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        settle();
        return follow(launcher, InitActivity.class);
    }

    @Test
    public void pinIsSetCheckedAtStartChangedAndReleased() throws Exception {
        BookShelfActivity shelf = launch();
        ActivityController<AppSettingActivity> screen = settingsFrom(shelf);
        AppSettingActivity settings = screen.get();
        settings.findViewById(R.id.appset_melveto_lock).performClick();
        IntentForResult started = startedForResult(settings);
        LockNumberActivity lock = lockScreen(started);
        // The first entry is followed by a prompt asking for the PIN again.
        pin(lock, "1234");
        assertEquals("암호를 한 번 더 입력해주세요.", text(lock, R.id.lock_num_sub_title));
        pin(lock, "1234");
        // Matching entries finish with result code 6 and store the PIN.
        assertEquals(6, shadowOf(lock).getResultCode());
        returnTo(settings, started, lock);
        // Pausing and resuming makes the settings screen show the new lock state.
        screen.pause().resume();
        assertTrue(stored().getLockBookshelfApp());
        assertEquals("1234", stored().getLockPassword());
        assertEquals("잠금 해제", text(settings, R.id.lock_title));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.appset_melveto_lock_pass_update).getVisibility());

        // Next start: the launcher asks for the PIN; a wrong one is refused, the right one passes.
        InitActivity init = startToLockCheck();
        started = startedForResult(init);
        assertEquals(2, started.intent.getIntExtra("callerActivity", 0));
        lock = lockScreen(started);
        // A wrong PIN at the check shows a mismatch alert and keeps the lock screen open.
        pin(lock, "9999");
        assertEquals("암호가 일치하지 않습니다.", message(alert()));
        assertFalse(lock.isFinishing());
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        pin(lock, "1234");
        // The right PIN finishes with result code 7.
        assertEquals(7, shadowOf(lock).getResultCode());
        returnTo(init, started, lock);
        // Settles up to 100 times until InitActivity starts its next activity.
        for (int i = 0; i < 100 && shadowOf(init).peekNextStartedActivity() == null; i++)
            settle();
        BookShelfActivity unlockedShelf = follow(init, BookShelfActivity.class);

        screen = settingsFrom(unlockedShelf);
        settings = screen.get();
        settings.findViewById(R.id.appset_melveto_lock_pass_update).performClick();
        started = startedForResult(settings);
        assertEquals(3, started.intent.getIntExtra("callerActivity", 0));
        lock = lockScreen(started);
        // Changing asks for the current PIN first, then the new one twice.
        pin(lock, "1234");
        assertEquals("등록하려는 암호를 입력하세요.", text(lock, R.id.lock_num_sub_title));
        pin(lock, "5678");
        pin(lock, "5678");
        returnTo(settings, started, lock);
        assertEquals("5678", stored().getLockPassword());

        settings.findViewById(R.id.appset_melveto_lock).performClick();
        started = startedForResult(settings);
        assertEquals(4, started.intent.getIntExtra("callerActivity", 0));
        lock = lockScreen(started);
        pin(lock, "5678");
        // Releasing finishes with result code 9, which clears both the lock flag and the stored
        // PIN.
        assertEquals(9, shadowOf(lock).getResultCode());
        returnTo(settings, started, lock);
        screen.pause().resume();
        assertFalse(stored().getLockBookshelfApp());
        assertEquals("", stored().getLockPassword());
        assertEquals("내서재 잠금", text(settings, R.id.lock_title));
        assertEquals(View.GONE, settings.findViewById(R.id.appset_melveto_lock_pass_update).getVisibility());

        // With no lock set, start-up goes straight to the shelf without a lock screen.
        init = startToLockCheck();
        for (int i = 0; i < 100 && shadowOf(init).peekNextStartedActivity() == null; i++)
            settle();
        follow(init, BookShelfActivity.class);
    }

    @Test
    public void aMismatchedConfirmationIsRetypedAndBackAtTheCheckLeavesTheApp() throws Exception {
        launch();
        // An intent without a callerActivity extra gets the setting flow.
        LockNumberActivity lock = Robolectric.buildActivity(LockNumberActivity.class, new Intent()).setup().get();
        pin(lock, "1234");
        // A confirmation that does not match the first entry shows the mismatch alert and stores
        // nothing.
        pin(lock, "1243");
        assertEquals("암호가 일치하지 않습니다.", message(alert()));
        assertFalse(stored().getLockBookshelfApp());
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        // After the alert only the confirmation is retyped. "13", a delete and "23" leave "123",
        // so the fourth slot is still empty.
        pin(lock, "13");
        lock.findViewById(R.id.number_pad_del).performClick();
        pin(lock, "23");
        assertEquals("", text(lock, R.id.pass_txt_4));
        pin(lock, "4");
        // The fourth digit completes a confirmation of "1234" against the kept first entry.
        assertEquals(6, shadowOf(lock).getResultCode());
        assertEquals("1234", stored().getLockPassword());

        InitActivity init = startToLockCheck();
        IntentForResult started = startedForResult(init);
        lock = lockScreen(started);
        // At the start check the cancel key is hidden.
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.number_pad_cancel).getVisibility());
        lock.onBackPressed();
        // Going back from the check finishes with result code 1, and InitActivity then finishes
        // too.
        assertEquals(1, shadowOf(lock).getResultCode());
        returnTo(init, started, lock);
        assertTrue(init.isFinishing());
    }
}
