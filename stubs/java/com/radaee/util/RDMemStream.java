/*
 * Stand-in for the Radaee PDF SDK's com.radaee.util.RDMemStream (renderer, not served by any
 * registry): a document stream kept in memory, over the byte array it is given; writes go in at the
 * current position (the array grows when they pass its end), and Document.OpenStream reads it back.
 * Only the members the project calls, with the RDStream members.
 */
package com.radaee.util;

import com.radaee.comm.RDStream;

public class RDMemStream implements RDStream {
    private byte[] data;
    private int size;
    private int pos;

    public RDMemStream(byte[] data) {
        this.data = data != null ? data : new byte[0];
        this.size = this.data.length;
        this.pos = 0;
    }

    @Override
    public boolean writeable() {
        return true;
    }

    @Override
    public synchronized int read(byte[] buf) {
        int len = Math.min(buf.length, size - pos);
        if (len <= 0) {
            return 0;
        }
        System.arraycopy(data, pos, buf, 0, len);
        pos += len;
        return len;
    }

    @Override
    public synchronized int write(byte[] buf) {
        int end = pos + buf.length;
        if (end > data.length) {
            byte[] grown = new byte[Math.max(end, data.length * 2)];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }
        System.arraycopy(buf, 0, data, pos, buf.length);
        pos = end;
        if (end > size) {
            size = end;
        }
        return buf.length;
    }

    @Override
    public synchronized void seek(int pos) {
        this.pos = Math.max(0, Math.min(pos, size));
    }

    @Override
    public synchronized int tell() {
        return pos;
    }
}
