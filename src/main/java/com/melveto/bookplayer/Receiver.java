/*
 * Pauses and resumes audio and TTS playback around phone calls. On a phone-state broadcast it
 * registers a call-state listener. That listener tells the shared AudioPlayer about a ringing or
 * ended call and pauses TTS only if it is playing. It resumes TTS only after a phone-driven pause,
 * and then unregisters itself.
 */
package com.melveto.bookplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.melveto.audio.AudioPlayer;
import com.melveto.tts.TTSPlayer;

public class Receiver extends BroadcastReceiver {
    private TelephonyManager telephony;
    private PhoneStateListener phoneListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // This is the platform's phone-state-changed broadcast action; any other action is
        // ignored.
        if(action.equals("android.intent.action.PHONE_STATE")) {
            telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneListener = new MyPhoneStateListener();
            // telephony and phoneListener are kept in fields so the listener can unregister this
            // same object after its callback.
            telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    AudioPlayer audioPlayer = BookPlayer.getInstance().getAudioPlayer();
                    if (audioPlayer != null) {
                        audioPlayer.phoneCallEnd();
                    }

                    // resume only if paused by a phone call
                    TTSPlayer tts = BookPlayer.getInstance().getTTSPlayer();
                    // Both the PAUSE command and isPhonecallControl must hold, so a pause without
                    // that flag stays paused when the call ends.
                    if (tts != null && tts.getCommand() == TTSPlayer.PAUSE && tts.isPhonecallControl()) {
                        tts.resume();
                    }

                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    AudioPlayer audioPlayer2 = BookPlayer.getInstance().getAudioPlayer();
                    if (audioPlayer2 != null) {
                        audioPlayer2.phoneCallReceive();
                    }

                    // pause only while playing
                    TTSPlayer tts2 = BookPlayer.getInstance().getTTSPlayer();
                    // Only a START command is paused, so an already paused or stopped TTS is left
                    // as it is.
                    if (tts2 != null && tts2.getCommand() == TTSPlayer.START) {
                        tts2.pause(true);
                    }

                    break;

                default: break;
            }

            // Listening stops after one handled state, so each new broadcast needs a fresh
            // registration.
            if (telephony != null) {
                telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            }

            super.onCallStateChanged(state, incomingNumber);
        }

    }
}
