/*
 * Stand-in for the XSync DRM SDK's com.talsara.drm.xsync.DRMFile (licence SDK with a native
 * library, not served by any registry): a protected file opened by DRMServer.OpenFile. This stand-in
 * always refuses: every non-empty file it is given counts as a protected XSync 2.5 file, none of
 * them has a licence (GetLicense reports LICENSE_NO, never readable), InstallLicense never installs
 * one, and nothing is decrypted (GetContentsLength 0, Read -1). No key, setting or path changes
 * that. Only the members the project calls.
 */
package com.talsara.drm.xsync;

import java.io.File;

public class DRMFile {
    private static final String REFUSAL = "licence not granted for this content";

    private final File file;
    private final String userId;
    private final String deviceKey;
    private String domain;
    private boolean closed;

    DRMFile(File file, String userId, String deviceKey) {
        this.file = file;
        this.userId = userId;
        this.deviceKey = deviceKey;
    }

    /** Whether the file is a protected file: every file with content counts as one. */
    public boolean IsDRMFile() {
        return !closed && file.length() > 0;
    }

    public enXSyncVersions getDrmType() {
        return enXSyncVersions.E_XSYNCV25_0;
    }

    /** A 2.5 file needs its licence domain set (ReHeader) once it is opened. */
    public boolean NeedReHeader() {
        return !closed && domain == null;
    }

    /**
     * Sets the licence domain (and content id) the licence request is made for. The stand-in keeps
     * the domain on this object only; the file itself is left as it is.
     */
    public int ReHeader(String domain, String contentId) {
        if (closed) {
            return ErrorCode.E_DRM_LICENSE_NOT_GRANTED.swigValue();
        }
        this.domain = domain;
        return ErrorCode.E_DRM_OK.swigValue();
    }

    /** Fills data with the file's licence state: there is no licence, so it is not readable. */
    public int GetLicense(LicenseData data) {
        data.set(false, LicenseType.LICENSE_NO, domain, userId, deviceKey, REFUSAL);
        return ErrorCode.E_DRM_OK.swigValue();
    }

    /** Asks for a licence; the request is always refused and nothing is installed. */
    public int InstallLicense(LicenseResult result, String customParam) {
        int code = ErrorCode.E_DRM_LICENSE_NOT_GRANTED.swigValue();
        result.set(String.valueOf(code), "FAIL", REFUSAL);
        return code;
    }

    /** Length of the decrypted content: nothing may be decrypted without a licence. */
    public long GetContentsLength() {
        return 0;
    }

    /** Reads decrypted content: nothing may be decrypted without a licence. */
    public long Read(byte[] buffer) {
        return -1;
    }

    public void Close() {
        closed = true;
    }

    /** Releases the object; afterwards it must not be used. */
    public synchronized void delete() {
        closed = true;
        domain = null;
    }
}
