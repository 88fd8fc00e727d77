/*
 * Stand-in for the XSync DRM SDK's com.talsara.drm.xsync.LicenseResult (licence SDK, not served by
 * any registry): the answer to a licence install request, filled in by DRMFile.InstallLicense. Only
 * the members the project calls.
 */
package com.talsara.drm.xsync;

public class LicenseResult {
    private String errCode;
    private String result;
    private String description;

    public LicenseResult() {
    }

    /** Filled by DRMFile.InstallLicense. */
    void set(String errCode, String result, String description) {
        this.errCode = errCode;
        this.result = result;
        this.description = description;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getResult() {
        return result;
    }

    public String getDescription() {
        return description;
    }

    /** Releases the object; afterwards it must not be read. */
    public synchronized void delete() {
        errCode = result = description = null;
    }
}
