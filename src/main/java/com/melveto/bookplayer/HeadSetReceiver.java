/*
 * Sends each media-button key event from the broadcast to the TTS player's notification service in
 * place of MediaButtonReceiver's own handling, and drops it when no TTS player or service exists.
 */
package com.melveto.bookplayer;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import com.melveto.tts.TTSPlayer;

public class HeadSetReceiver extends MediaButtonReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

		TTSPlayer ttsPlayer = BookPlayer.getInstance().getTTSPlayer();
		if(ttsPlayer != null && ttsPlayer.getNotificationPlayerService() != null) {
            ttsPlayer.getNotificationPlayerService().dispatchMediaButtonEvent(event);			
		}
	}
}
