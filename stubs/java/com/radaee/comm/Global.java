/*
 * Stand-in for the Radaee PDF SDK's com.radaee.comm.Global (renderer, not served by any registry):
 * the SDK's global viewer settings. Only the members the project reads.
 */
package com.radaee.comm;

public class Global {
    /** Right-to-left page order: in two-page view the first page of a pair is shown on the right. */
    public static boolean rtol = false;
}
