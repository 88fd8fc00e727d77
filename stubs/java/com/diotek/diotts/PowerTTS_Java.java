/*
 * Stand-in for the PowerTTS speech engine's Java binding com.diotek.diotts.PowerTTS_Java (speech
 * engine with a native library, not served by any registry). This plain engine makes no voice: the
 * calls succeed once the voice folder of the language is in place, and PTTS_TextToBuffer hands the
 * player set in ttsPlayer silent 16 kHz 16-bit mono buffers whose length follows the text and the
 * speed tag, then the end-of-text call-back. Only the members the project calls.
 */
package com.diotek.diotts;

import com.melveto.tts.TTSPlayer;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PowerTTS_Java {
    /**
     * The player that takes the buffers, through its writeBuffer(short[] data, int offset, int size,
     * int status) method (status 0: audio, 2: end of text).
     */
    public static TTSPlayer ttsPlayer;

    private static final int OK = 0;
    private static final int ERR_NOT_INITIALIZED = -1;
    private static final int ERR_NO_VOICE_DATA = -2;
    private static final int ERR_NO_ENGINE = -3;
    private static final int ERR_NO_PLAYER = -4;

    private static final int SAMPLE_RATE = 16000;
    /** Speaking time at speed 100: per spoken character, and per space between words. */
    private static final int MS_PER_CHAR = 120;
    private static final int MS_PER_SPACE = 60;
    private static final int STATUS_AUDIO = 0;
    private static final int STATUS_END = 2;
    private static final Pattern SPEED = Pattern.compile("<speed=\"(\\d+)\">");

    private String oemKey;
    private boolean initialized;
    /** The loaded language, or -1. */
    private int loadedLang = -1;
    private boolean readBracket = true;
    private volatile boolean stopRequested;

    public int PTTS_SetOemKey(String key) {
        oemKey = key;
        return OK;
    }

    public int PTTS_Initialize() {
        initialized = true;
        return OK;
    }

    public int PTTS_UnInitialize() {
        loadedLang = -1;
        initialized = false;
        return OK;
    }

    /** Loads the voice of lang from dbDir; it must be a folder holding the voice files. */
    public int PTTS_LoadEngine(int lang, String dbDir, int mode, int speaker) {
        if (!initialized) {
            return ERR_NOT_INITIALIZED;
        }
        File dir = dbDir == null ? null : new File(dbDir);
        String[] files = dir == null ? null : dir.list();
        if (files == null || files.length == 0) {
            return ERR_NO_VOICE_DATA;
        }
        loadedLang = lang;
        return OK;
    }

    public int PTTS_UnLoadEngine(int lang) {
        if (loadedLang == lang) {
            loadedLang = -1;
        }
        return OK;
    }

    /** 0: text in brackets is skipped; 1: it is read. */
    public int PTTS_SetReadingBracket(int read) {
        readBracket = read != 0;
        return OK;
    }

    /** Stops the conversion under way: no more buffers and no end call-back for it. */
    public int PTTS_StopTTS() {
        stopRequested = true;
        return OK;
    }

    /**
     * Converts text; returns when done. The buffers go to ttsPlayer in pieces of bufferSize bytes
     * (bufferSize / 2 samples), then a call with status 2 ends the text.
     */
    public int PTTS_TextToBuffer(String text, String tag, int lang, int speaker, int bufferSize) {
        stopRequested = false;
        if (!initialized) {
            return ERR_NOT_INITIALIZED;
        }
        if (loadedLang != lang) {
            return ERR_NO_ENGINE;
        }
        TTSPlayer player = ttsPlayer;
        if (player == null) {
            return ERR_NO_PLAYER;
        }

        long samples = sampleCount(text == null ? "" : text, speed(tag));
        int chunk = bufferSize > 1 ? bufferSize / 2 : SAMPLE_RATE / 2;
        while (samples > 0) {
            if (stopRequested) {
                return OK;
            }
            int size = (int) Math.min(chunk, samples);
            player.writeBuffer(new short[size], 0, size, STATUS_AUDIO);
            samples -= size;
        }
        if (stopRequested) {
            return OK;
        }
        player.writeBuffer(new short[0], 0, 0, STATUS_END);
        return OK;
    }

    /** The speed of a tag such as <speed="100"> (per cent of normal), 100 when there is none. */
    private static int speed(String tag) {
        if (tag != null) {
            Matcher m = SPEED.matcher(tag);
            if (m.find()) {
                try {
                    int speed = Integer.parseInt(m.group(1));
                    if (speed > 0) {
                        return speed;
                    }
                } catch (NumberFormatException e) {
                    // the normal speed
                }
            }
        }
        return 100;
    }

    private long sampleCount(String text, int speed) {
        long ms = 0;
        int depth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(' || c == '[' || c == '{') {
                depth++;
            } else if ((c == ')' || c == ']' || c == '}') && depth > 0) {
                depth--;
            } else if (!readBracket && depth > 0) {
                continue;
            } else if (Character.isLetterOrDigit(c)) {
                ms += MS_PER_CHAR;
            } else if (Character.isWhitespace(c)) {
                ms += MS_PER_SPACE;
            }
        }
        return ms * SAMPLE_RATE / 1000 * 100 / speed;
    }
}
