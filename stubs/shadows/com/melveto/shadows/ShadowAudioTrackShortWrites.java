package com.melveto.shadows;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stands in for the device's audio output (android.media.AudioTrack) for 16-bit sample writes.
 * Robolectric's ShadowAudioTrack takes byte and ByteBuffer writes and hands them to its audio data
 * listeners, but has no implementation of the short[] write (native_write_short), which then
 * returns 0 and plays nothing. Here the samples go the byte write's way as little-endian bytes, so
 * the listeners get them, and the write returns the samples written, as on a device. Everything
 * else is Robolectric's shadow.
 */
@Implements(AudioTrack.class)
public class ShadowAudioTrackShortWrites extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        byte[] bytes = new byte[sizeInShorts * 2];
        for (int i = 0; i < sizeInShorts; i++) {
            short sample = audioData[offsetInShorts + i];
            bytes[2 * i] = (byte) sample;
            bytes[2 * i + 1] = (byte) (sample >> 8);
        }
        int written = native_write_byte(bytes, 0, bytes.length, format, isBlocking);
        return written < 0 ? written : written / 2;
    }
}
