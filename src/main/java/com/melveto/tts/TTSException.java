/*
 * Checked exception for text-to-speech failures, built from a message or a cause.
 */
package com.melveto.tts;

public class TTSException extends Exception {
	private static final long serialVersionUID = -1394468447465194317L;

	public TTSException( String msg ) {
		super( msg );
	}
	public TTSException( Throwable e ) {
		super( e );
	}
}
