package com.melveto.epubreader;

/**
 * A protected book could not be opened: licence, certificate or DRM failure. The message is shown
 * to the reader.
 */
public class DrmException extends Exception {
    public DrmException(String message) {
        super(message);
    }
}
