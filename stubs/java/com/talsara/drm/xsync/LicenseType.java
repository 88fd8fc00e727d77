/*
 * Stand-in for the XSync DRM SDK's licence-type enum of com.talsara.drm.xsync (licence SDK, not
 * served by any registry): what LicenseData.getLicenseType() reports. Only the types the project's
 * switches name.
 */
package com.talsara.drm.xsync;

public enum LicenseType {
    LICENSE_UNLIMITED,
    LICENSE_TERM,
    LICENSE_IS_NOT_DRM_FILE,
    LICENSE_NO,
    LICENSE_EXPIRED,
    LICENSE_INVALID_VERSION,
    LICENSE_INVALID_DOMAIN,
    LICENSE_INVALID_UID,
    LICENSE_INVALID_DEVICE_KEY,
    LICENSE_INVALID_TERM,
    LICENSE_ROLLBACK,
    LICENSE_TERM_NOT_YET_STARTED,
    LICENSE_INVALID
}
