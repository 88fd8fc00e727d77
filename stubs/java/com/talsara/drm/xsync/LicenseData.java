/*
 * Stand-in for the XSync DRM SDK's com.talsara.drm.xsync.LicenseData (licence SDK, not served by any
 * registry): the licence state of a protected file, filled in by DRMFile.GetLicense. This stand-in
 * holds no licence, so a filled LicenseData is never readable and its type is LICENSE_NO. Only the
 * members the project calls.
 */
package com.talsara.drm.xsync;

public class LicenseData {
    private boolean readable = false;
    private LicenseType licenseType = LicenseType.LICENSE_NO;
    private String startDate;
    private String endDate;
    private String version;
    private String domain;
    private String uid;
    private String deviceKey;
    private String description;

    public LicenseData() {
    }

    /** Filled by DRMFile.GetLicense: the file's licence state as this stand-in knows it. */
    void set(boolean readable, LicenseType licenseType, String domain, String uid, String deviceKey, String description) {
        this.readable = readable;
        this.licenseType = licenseType;
        this.domain = domain;
        this.uid = uid;
        this.deviceKey = deviceKey;
        this.description = description;
    }

    public boolean getReadable() {
        return readable;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getVersion() {
        return version;
    }

    public String getDomain() {
        return domain;
    }

    public String getUID() {
        return uid;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public String getDescription() {
        return description;
    }

    /** Releases the object; afterwards it must not be read. */
    public synchronized void delete() {
        readable = false;
        licenseType = LicenseType.LICENSE_NO;
        startDate = endDate = version = domain = uid = deviceKey = description = null;
    }
}
