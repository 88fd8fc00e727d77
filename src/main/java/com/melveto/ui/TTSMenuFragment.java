/*
 * Builds the text-to-speech control panel shown by an EpubMenuActivity host and forwards play,
 * pause, speaker, speed and settings taps to that host. A receiver listens for the
 * TTS_STATE_CHANGED broadcast; it is registered in onCreateView and removed in onDestroyView. On
 * each broadcast it reads the current command from the shared TTSPlayer and redraws the play
 * button through setTTSPlayBtn. The receiver is registered on the host activity, so it stays
 * active exactly as long as this fragment's view exists.
 */
package com.melveto.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.tts.TTSPlayer;

public class TTSMenuFragment extends Fragment {
    private EpubMenuActivity epubNavi;
    private Preference pref;

    private ImageButton ttsPlayBtn;
    private TextView playBtnText;
    private TextView speedBtn;
    /**
     * Runs on each state broadcast. The command comes from the player singleton, not from the
     * intent extras.
     */
    private BroadcastReceiver ttsPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TTSPlayer ttsPlayer = BookPlayer.getInstance().getTTSPlayer();
            setTTSPlayBtn(ttsPlayer.getCommand());
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be an EpubMenuActivity; any other activity makes this cast throw
        // ClassCastException.
        epubNavi = (EpubMenuActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pref = BookPlayer.getInstance().getPreference();
        View view = inflater.inflate(R.layout.navi_tts_menu, container, false);

        ttsPlayBtn = (ImageButton) view.findViewById(R.id.playBtn);
        // Command START pauses and command PAUSE resumes. Any other command leaves the button inert.
        ttsPlayBtn.setOnClickListener(v -> {
            int command = epubNavi.ttsCommand();
            if (command == TTSPlayer.START) {
                ttsPause();
            } else if (command == TTSPlayer.PAUSE) {
                ttsResume();
            }
        });
        playBtnText = (TextView) view.findViewById(R.id.playBtnText);

        view.findViewById(R.id.speakerBtn).setOnClickListener(v -> epubNavi.speakerMenu());

        view.findViewById(R.id.speedTouchLayout).setOnClickListener(v -> epubNavi.speedMenu());
        speedBtn = (TextView) view.findViewById(R.id.speedBtn);
        speedBtn.setOnClickListener(v -> epubNavi.speedMenu());
        // Speed is stored as a percentage and shown as a multiplier, e.g. 150 becomes "x1.5" and
        // 100 becomes "x1.0".
        String ttsSpeed = "x" + (float) pref.getTtsSpeed() / 100;
        setSpeedText(ttsSpeed);

        view.findViewById(R.id.settingBtn).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), TTSSettingActivity.class);
            startActivity(intent);
        });

        registerTTSBroadcast();

        return view;
    }

    /**
     * Resolves a theme attribute to the drawable resource it points at, so the play and pause
     * icons follow the current theme. Returns -1 when the theme does not define the attribute, and
     * recycles the TypedArray before returning.
     */
    private int getStyledDrawableId(int attrIndex) {
        TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(new int[]{attrIndex});
        int resId = typedArray.getResourceId(0, -1);
        typedArray.recycle();
        return resId;
    }

    private void ttsResume() {
        epubNavi.ttsResume();
    }

    private void ttsPause() {
        epubNavi.ttsPause();
    }

    public void setSpeedText(String speed) {
        speedBtn.setText(speed);
    }

    private void registerTTSBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("TTS_STATE_CHANGED");
        epubNavi.registerReceiver(ttsPlayerReceiver, filter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with registerTTSBroadcast in onCreateView. A receiver left registered would keep
        // calling setTTSPlayBtn on views that no longer exist.
        epubNavi.unregisterReceiver(ttsPlayerReceiver);
    }

    /**
     * Command STOP re-checks TTS state and rebuilds the fragment instead of changing the button.
     * Command PAUSE shows "play", and everything else shows "pause".
     */
    public void setTTSPlayBtn(int command) {
        if (command == TTSPlayer.STOP) {
            epubNavi.checkTTSState();
            epubNavi.initFragment();
        } else if (command == TTSPlayer.PAUSE) {
            ttsPlayBtn.setImageResource(getStyledDrawableId(R.attr.tts_play));
            playBtnText.setText(R.string.play);
        } else {
            ttsPlayBtn.setImageResource(getStyledDrawableId(R.attr.tts_pause));
            playBtnText.setText(R.string.pause);
        }
    }
}
