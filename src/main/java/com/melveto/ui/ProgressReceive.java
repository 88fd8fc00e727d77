/*
 * Callbacks a long task uses to report start, progress, stop, end and errors.
 */
package com.melveto.ui;

public interface ProgressReceive {

    void notifyStart();
    void progress(long progress, long max);
    void notifyStop();
    void notifyEnd();
    boolean raiseException(final Throwable throwable);

    void notifyBegin(String fmt);
}
