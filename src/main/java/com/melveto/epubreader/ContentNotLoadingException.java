package com.melveto.epubreader;

/**
 * A book or audio content could not be loaded. The message is shown to the reader.
 */
public class ContentNotLoadingException extends Exception {
    public ContentNotLoadingException(String message) {
        super(message);
    }
}
