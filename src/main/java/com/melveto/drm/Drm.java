/*
 * Declares a DRM session: certification and its status, metadata lookup, content requests as bytes
 * or as a stream, error code, message and expiry, and close.
 */
package com.melveto.drm;

import java.io.IOException;
import java.io.InputStream;

/**
 * DRM Interface
 */
public interface Drm {

    boolean certify() throws IOException;
    boolean isCertified();

    String getMeta(String key);
    byte[] request();
    byte[] requestToByte(String arg) throws IOException;
    InputStream request(String arg) throws IOException;

    int getErrorCode();
    String getErrorMessage();
    long getExpire();

    void close();
}
