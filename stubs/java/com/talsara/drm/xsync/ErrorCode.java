/*
 * Stand-in for the XSync DRM SDK's com.talsara.drm.xsync.ErrorCode (licence SDK, not served by any
 * registry): the SDK's result codes, with the numeric value the SDK calls return (swigValue) and
 * the way back from a number to its code (swigToEnum). Only the codes the project names, plus the
 * refusal this stand-in answers with.
 */
package com.talsara.drm.xsync;

public enum ErrorCode {
    E_DRM_OK(0),
    /** The licence was not granted: this stand-in installs no licence for any file. */
    E_DRM_LICENSE_NOT_GRANTED(1),
    E_DRM_SESSION_DLMANAGER_DOWNLOAD_TIMEOUT(2);

    private final int swigValue;

    ErrorCode(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }

    public static ErrorCode swigToEnum(int swigValue) {
        for (ErrorCode code : values()) {
            if (code.swigValue == swigValue) {
                return code;
            }
        }
        throw new IllegalArgumentException("No enum " + ErrorCode.class + " with value " + swigValue);
    }
}
