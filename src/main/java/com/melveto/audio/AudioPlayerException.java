/*
 * Checked exception for audio player failures, with constructors that pass a message, a cause or
 * both to Exception.
 */
package com.melveto.audio;

public class AudioPlayerException extends Exception {
    private static final long serialVersionUID = -1154724593415829706L;

    public AudioPlayerException() {
        super();
    }

    public AudioPlayerException(String msg) {
        super(msg);
    }

    public AudioPlayerException(Throwable t) {
        super(t);
    }

    public AudioPlayerException(String msg, Throwable t) {
        super(msg, t);
    }
}
