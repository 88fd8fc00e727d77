/*
 * Stand-in for the XSync DRM SDK's com.talsara.drm.xsync.enXSyncVersions (licence SDK, not served by
 * any registry): the packaging versions a protected file can have. Only the versions the project
 * names.
 */
package com.talsara.drm.xsync;

public enum enXSyncVersions {
    E_XSYNCV20_0,
    E_XSYNCV25_0
}
