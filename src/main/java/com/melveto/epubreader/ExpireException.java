package com.melveto.epubreader;

/**
 * The lending or usage period of the book has ended.
 */
public class ExpireException extends DrmException {
    public ExpireException(String message) {
        super(message);
    }
}
