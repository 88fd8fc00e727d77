/*
 * Shows the text-to-speech settings screen: a sleep timer picked as hours and minutes, and
 * switches for series auto-play and for skipping bracketed text. The saved hour and minute are
 * loaded from Preference before the views are built. They are written back, together with the
 * switch states, in onDestroy. While open, the activity registers itself as the player's TimerUI
 * so spend can redraw the remaining time, and it unregisters in onDestroy. Tapping the screen
 * margins or the top layout closes it with a slide-out animation.
 */
package com.melveto.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.tts.TTSPlayer;
import com.melveto.tts.TimerUI;
import com.melveto.widget.SafeAlertDialog;

public class TTSSettingActivity extends AppCompatActivity implements TimerUI {
    private Preference pref;
    private Handler postHandler;
    private TTSPlayer ttsPlayer;

    private LinearLayout timer_inner;
    private LinearLayout timer_inner2;
    private Button timerStartBtn;
    private Button timerStopBtn;
    private TextView timerText;
    private int hour;
    private int min;
    private TextView hourText;
    private TextView minText;
    private SwitchCompat ttsSeriesPlaySwitch;
    private SwitchCompat ttsSkipTextInBracketSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tts_setting);

        pref = BookPlayer.getInstance().getPreference();
        postHandler = new Handler();

        loadPreference();

        ttsPlayer = BookPlayer.getInstance().getTTSPlayer();
        // Without a player the screen cannot work, so setup stops here and a dialog ends the
        // activity. Fields assigned after this point stay null, which savePreference and onDestroy
        // guard against.
        if (ttsPlayer == null) {
            errorAndContinue("TTSPlayer 생성이 완료 되지 않았습니다.");
            return;
        }

        ttsPlayer.setTimerUI(this);

        // Each margin view is optional in the layout, hence the null checks; any margin that
        // exists closes the screen when tapped.
        View top = findViewById(androidx.legacy.v4.R.id.top);
        if (top != null) {
            top.setOnClickListener(v -> finish());
        }
        View bottom = findViewById(androidx.legacy.v4.R.id.bottom);
        if (bottom != null) {
            bottom.setOnClickListener(v -> finish());
        }
        View left = findViewById(androidx.legacy.v4.R.id.left);
        if (left != null) {
            left.setOnClickListener(v -> finish());
        }
        View right = findViewById(androidx.legacy.v4.R.id.right);
        if (right != null) {
            right.setOnClickListener(v -> finish());
        }

        findViewById(R.id.topLayout).setOnClickListener(v -> finish());
        timer_inner = (LinearLayout) findViewById(R.id.timer_inner);
        findViewById(R.id.hourUpBtn).setOnClickListener(v -> changeHour(1));
        hourText = (TextView) findViewById(R.id.hourText);
        findViewById(R.id.hourDownBtn).setOnClickListener(v -> changeHour(-1));
        findViewById(R.id.minUpBtn).setOnClickListener(v -> changeMin(1));
        minText = (TextView) findViewById(R.id.minText);
        findViewById(R.id.minDownBtn).setOnClickListener(v -> changeMin(-1));

        timer_inner2 = (LinearLayout) findViewById(R.id.timer_inner2);
        timerText = ((TextView) findViewById(R.id.timerText));
        timerStartBtn = ((Button) findViewById(R.id.timerStartBtn));
        timerStartBtn.setOnClickListener(v -> startTimer());
        timerStopBtn = ((Button) findViewById(R.id.timerStopBtn));
        timerStopBtn.setOnClickListener(v -> stopTimer());

        ttsSeriesPlaySwitch = (SwitchCompat) findViewById(R.id.ttsSeriesPlaySwitch);
        ttsSkipTextInBracketSwitch = (SwitchCompat) findViewById(R.id.ttsSkipTextInBracketSwitch);
        ttsSkipTextInBracketSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only forwards changes while the switch is shown. The setChecked call below is
                // made in onCreate before the window is attached, so it does not push the saved
                // value back into the player. Series auto-play has no listener and is only saved
                // in savePreference.
                if (compoundButton.isShown()) {
                    ttsPlayer.setSkipTextInBracket(isChecked);
                }
            }
        });

        // Two-digit display, e.g. hour 7 shows "07" and hour 12 shows "12".
        String hStr = (hour < 10) ? "0" + String.valueOf(hour) : String.valueOf(hour);
        String mStr = (min < 10) ? "0" + String.valueOf(min) : String.valueOf(min);
        hourText.setText(hStr);
        minText.setText(mStr);

        ttsSeriesPlaySwitch.setChecked(pref.isTtsSerieseAutoPlay());
        ttsSkipTextInBracketSwitch.setChecked(pref.isTtsSkipInTextBracket());

        // A non-zero timer on the player means one is already running, so the countdown panel and
        // the stop button replace the picker.
        if (ttsPlayer.getTimer() != 0) {
            timer_inner.setVisibility(View.GONE);
            timer_inner2.setVisibility(View.VISIBLE);
            timerStartBtn.setVisibility(View.GONE);
            timerStopBtn.setVisibility(View.VISIBLE);
        }

        // Rotation is disabled while speech plays; otherwise the user's rotate preference applies.
        if (ttsPlayer != null && ttsPlayer.isPlaying()) {
            BookPlayer.initOrientation(this, false, pref.getFixedOrientation());
        } else {
            BookPlayer.initOrientation(this, pref.isEnableRotate(), pref.getFixedOrientation());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Saving here keeps the values chosen on this screen however it is closed, including the
        // early exit when no player exists.
        savePreference();

        if (ttsPlayer != null) {
            // Detaches this activity so the player stops reporting timer ticks to a destroyed
            // screen.
            ttsPlayer.setTimerUI(null);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.push_right_out);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.push_right_out);
    }

    private void loadPreference() {
        hour = pref.gettHour();
        min = pref.gettMin();
    }

    private void savePreference() {
        pref.settHour(hour);
        pref.settMin(min);

        // The switches are missing when onCreate stopped early
        if (ttsSeriesPlaySwitch != null && ttsSkipTextInBracketSwitch != null) {
            pref.setTtsSerieseAutoPlay(ttsSeriesPlaySwitch.isChecked());
            pref.setTtsSkipInTextBracket(ttsSkipTextInBracketSwitch.isChecked());
        }

        pref.ttsSave();
    }

    /**
     * Posting defers the dialog until onCreate has returned. The dialog cannot be cancelled, and
     * its only button closes the activity.
     */
    private void errorAndContinue(final String msg) {
        postHandler.post(new Runnable() {
            @Override
            public void run() {
                SafeAlertDialog dlg = new SafeAlertDialog(TTSSettingActivity.this);
                dlg.setTitle(R.string.app_error_raise);
                dlg.setMessage(msg);
                dlg.setCancelable(false);
                dlg.setPositiveButton(com.radaee.viewlib.R.string.confirm, (dialogInterface, i) -> finish());
                dlg.show();
            }
        });
    }

    @Override
    public void spend(long miliseconds) {
        // Remaining time is the set timer minus the elapsed milliseconds, split into hours,
        // minutes and seconds by subtracting the larger units. For example, 5,025,000 ms gives 1
        // h, 23 min and 45 s, shown as "01 : 23 : 45".
        final long remainTimer = ttsPlayer.getTimer() - miliseconds;
        final int h = (int) remainTimer / (1000 * 60 * 60);
        final int m = (int) (remainTimer / (1000 * 60)) - (h * 60);
        final int s = (int) (remainTimer / (1000)) - (h * 60 * 60) - (m * 60);

        // The text is updated through the handler created in onCreate, so it runs on that thread's
        // looper whichever thread calls spend.
        postHandler.post(new Runnable() {
            @Override
            public void run() {
                timerText.setText((h < 10 ? "0" + h : h) + " : " + (m < 10 ? "0" + m : m) + " : " + (s < 10 ? "0" + s : s));
            }
        });
    }

    /**
     * Wraps instead of clamping: 23 plus one becomes 0, and 0 minus one becomes 23.
     */
    private void changeHour(int ch) {
        hour += ch;
        if (hour > 23) {
            hour = 0;
        }
        if (hour < 0) {
            hour = 23;
        }
        String hStr = (hour < 10) ? "0" + String.valueOf(hour) : String.valueOf(hour);
        hourText.setText(hStr);
    }

    /**
     * Same wrap as changeHour, over the range 0 to 59.
     */
    private void changeMin(int ch) {
        min += ch;
        if (min > 59) {
            min = 0;
        }
        if (min < 0) {
            min = 59;
        }
        String mStr = (min < 10) ? "0" + String.valueOf(min) : String.valueOf(min);
        minText.setText(mStr);
    }

    private void startTimer() {
        // Converts the picked time to milliseconds, e.g. 1 h 30 min gives 3,600,000 + 1,800,000 =
        // 5,400,000.
        ttsPlayer.setTimer((hour * 3600 * 1000) + (min * 60 * 1000));

        timer_inner.setVisibility(View.GONE);
        timer_inner2.setVisibility(View.VISIBLE);
        timerStartBtn.setVisibility(View.GONE);
        timerStopBtn.setVisibility(View.VISIBLE);

        // Passes false and the current orientation to initOrientation, the same way playback
        // disables rotation in onCreate.
        BookPlayer.initOrientation(this, false, BookPlayer.getOrientation(this));
    }

    private void stopTimer() {
        // Cancels the timer on the player and swaps back to the picker, keeping the chosen hour
        // and minute for the next start.
        ttsPlayer.setTimerCancel();
        timer_inner.setVisibility(View.VISIBLE);
        timer_inner2.setVisibility(View.GONE);
        timerStartBtn.setVisibility(View.VISIBLE);
        timerStopBtn.setVisibility(View.GONE);
    }
}
