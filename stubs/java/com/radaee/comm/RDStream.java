/*
 * Stand-in for the Radaee PDF SDK's com.radaee.comm.RDStream (not served by any registry): the
 * stream interface through which the renderer reads a document. Only the members the project
 * calls or implements.
 */
package com.radaee.comm;

public interface RDStream {
    public boolean writeable();

    public int read(byte[] buf);

    public int write(byte[] buf);

    public void seek(int pos);

    public int tell();
}
