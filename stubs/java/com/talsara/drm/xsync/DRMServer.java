/*
 * Stand-in for the XSync DRM SDK's com.talsara.drm.xsync.DRMServer (licence SDK with a native
 * library, not served by any registry): the licence manager that opens protected files. This
 * stand-in grants no licence: its secure database holds none, it runs no local content server and
 * every file it opens refuses to be read (see DRMFile). Only the members the project calls.
 */
package com.talsara.drm.xsync;

import java.io.File;

public class DRMServer {
    private final String contentPath;
    private final String secureDbPath;
    private String timeServer;
    private int connectTimeout;
    private int readTimeout;
    private String deviceKey;
    private String userId;
    private boolean deleted;

    public DRMServer(String contentPath, String secureDbPath) {
        this.contentPath = contentPath;
        this.secureDbPath = secureDbPath;
    }

    public void SetTimeServer(String url) {
        timeServer = url;
    }

    /**
     * Synchronises the licence clock with the time server set by SetTimeServer. This stand-in keeps
     * no licence clock, as it has no licence whose term could be checked, so nothing is updated.
     */
    public boolean UpdateTime() {
        return UpdateTime(timeServer);
    }

    public boolean UpdateTime(String url) {
        return false;
    }

    public void SetTimeOut(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * Starts the local server that streams decrypted content on a port in the given range. This
     * stand-in decrypts nothing, so no server starts.
     */
    public boolean Start(int fromPort, int toPort) {
        return false;
    }

    /** Stops the local server; the secure database stays open. */
    public boolean Stop() {
        return !deleted;
    }

    /** The secure database is open when the folder that holds it exists. */
    public boolean IsDBOpened() {
        if (deleted || secureDbPath == null) {
            return false;
        }
        File parent = new File(secureDbPath).getAbsoluteFile().getParentFile();
        return parent != null && parent.isDirectory();
    }

    public void SetDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    public void SetUserID(String userId) {
        this.userId = userId;
    }

    /** Opens a file for licence checks; null when there is no such readable file. */
    public DRMFile OpenFile(String path) {
        if (deleted || path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isAbsolute() && contentPath != null) {
            file = new File(contentPath, path);
        }
        if (!file.isFile() || !file.canRead()) {
            return null;
        }
        return new DRMFile(file, userId, deviceKey);
    }

    /** Releases the object; afterwards no file opens. */
    public synchronized void delete() {
        deleted = true;
    }
}
