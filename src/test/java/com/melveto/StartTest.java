package com.melveto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.melveto.digitallibrary.R;
import com.melveto.ui.BookShelfActivity;
import com.melveto.ui.IntentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: the launcher (IntentActivity) under Robolectric with BookPlayer as the Application,
 * followed screen by screen as the activities start each other, answering each question dialog
 * with its negative button ("아니요" to Google Play services), until a screen starts no other.
 * README's start command runs this test; it prints each screen and the one reached.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** Runs the launcher and returns the screen it ends on. */
    public static Activity start(Intent launch) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        Activity current = Robolectric.buildActivity(IntentActivity.class, launch).setup().get();
        Dialog answered = null;
        for (int step = 0; step < 20; step++) {
            settle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != answered && dialog instanceof AlertDialog && dialog.isShowing()) {
                TextView message = dialog.findViewById(android.R.id.message);
                System.out.println("Dialog on " + current.getClass().getSimpleName() + ": " + (message == null ? "" : message.getText()));
                answered = dialog;
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                continue;
            }
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null || next.getComponent() == null)
                break;
            System.out.println("Screen " + current.getClass().getSimpleName() + " -> " + next.getComponent().getShortClassName());
            try {
                current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        System.out.println("Reached screen: " + current.getClass().getName());
        return current;
    }

    /**
     * Lets background tasks finish and the main thread run what they post: 1 s, and longer (up to
     * 20 s) until no AsyncTask's doInBackground (InitActivity's start work) has run for 0.25 s.
     */
    static void settle() throws InterruptedException {
        for (int i = 0, quiet = 0; i < 800 && (i < 40 || quiet < 10); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
            quiet = inBackground() ? 0 : quiet + 1;
        }
    }

    private static boolean inBackground() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getMethodName().equals("doInBackground"))
                    return true;
        return false;
    }

    @Test
    public void launcherReachesTheDefaultShelf() throws Exception {
        Activity reached = start(new Intent(Intent.ACTION_MAIN));
        assertEquals(BookShelfActivity.class, reached.getClass());
        Toolbar toolbar = reached.findViewById(R.id.bookshelf_toolbar);
        assertEquals("기본책장", String.valueOf(toolbar.getTitle()));
    }
}
