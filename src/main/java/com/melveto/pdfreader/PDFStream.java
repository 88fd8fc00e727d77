/*
 * Adapts a native stream, identified by a long handle, to the RDStream interface. Each public
 * method forwards to a matching native method, and treats a zero handle as an empty, closed
 * stream. The stream is read-only: write returns 0 and writeable reports false.
 */
package com.melveto.pdfreader;

import com.radaee.comm.RDStream;

/**
 * PDFStream.java
 * Custom stream interface to implement RDStream.
 */

public class PDFStream implements RDStream {
    /**
     * Zero means no stream or already closed, and every public method checks it before calling
     * native code.
     */
    private long handle;
    private native int 		getSize(long l_handle);
    private native int      read(long l_handle, byte[] buf);
    private native boolean  seek(long l_handle, int offset);
    private native int      tell(long l_handle);
    private native void	    close(long l_handle);
    public PDFStream(long l_handle)
    {
        handle = l_handle;
    }
    public int get_size() {
        if( handle == 0 ) return 0;
        else return getSize(handle);
        }
    @Override
    public int read(byte[] buf) {
        if( handle == 0 )return 0;
        else return read(handle, buf);
    }
    @Override
    public int write(byte[] buf) {
        return 0;
    }
    @Override
    public void seek(int pos) {
        if( handle == 0 )return;
        else seek(handle, pos);
    }
    @Override
    public int tell() {
        if( handle == 0 )return 0;
        else return tell(handle);
    }
    @Override
    public boolean writeable() { return false; }

    public void close()
    {
        if( handle == 0 ) return;
        close(handle);
        // Clearing the handle makes a second close and any later read, seek or tell a harmless
        // no-op instead of passing a released handle to native code.
        handle = 0;
    }

    static
    {
        // The three native libraries are loaded once, when the class is first initialized, so the
        // native methods above are bound before any instance can call them.
        System.loadLibrary("c++_shared");
        System.loadLibrary("FrameWork2");
        System.loadLibrary("Drm2");
    }
}
