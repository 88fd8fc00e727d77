/*
 * Callbacks a text-to-speech engine uses to report timer start and expiry, the life cycle of each
 * spoken sentence, and configuration changes.
 */
package com.melveto.tts;

import com.melveto.epubreader.SentenceText;

public interface TTSController {
	public void onTimerStarted();
	public void onTimerExpired();
	public void onSentenceStarting( SentenceText sentence );
	public void onSentenceResumed( SentenceText sentence );
	public void onSentencePaused( SentenceText sentence );
	public void onSentenceFinished( SentenceText sentence );
	public void onSentenceStopped();
	public void onChangingConfig();
    public void onChangedConfig( );
    
}
