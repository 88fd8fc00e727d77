/*
 * Base for a named worker thread that can be started, paused and shut down from other threads.
 * start creates the thread only when none is running, otherwise it just sets isContinue again.
 * stop and shutdown clear isContinue, and shutdown also sets callShutdown. Each of these calls
 * notifyAll on this object, so the worker loop run by subclasses can wait on the same monitor and
 * re-check the flags.
 */
package com.melveto.thread;

public abstract class AbstractTaeyeon implements Taeyeon {
    protected Thread thread;
    protected boolean isRunning;
    protected String  threadName;
    /**
     * Volatile because the worker thread reads it outside the lock to decide whether to keep
     * going.
     */
    protected volatile boolean isContinue;
    protected boolean callShutdown;

    /**
     * Constructor
     * @param _name
     */
    public AbstractTaeyeon(String _name) {
        threadName = _name;

        isRunning = false;
        thread = null;
    }

    public synchronized void start() {
        // When a shutdown was requested but the old thread still counts as running, it gets up to
        // two seconds to finish and is then interrupted. If isRunning stays true after that, the
        // branch below reuses it instead of starting a second thread.
        if (callShutdown && isRunning) {
            try {
                thread.join(2000);
                thread.interrupt();
            } catch(InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }

        callShutdown = false;

        if (isRunning == false) {
            isContinue = true;
            isRunning = true;
            thread = new Thread(this, threadName);
            thread.start();
        }
        else if (isContinue == false) {
            isContinue = true;
        }

        // Wakes a worker that is waiting on this object so it sees the new isContinue value.
        notifyAll();
    }

    public synchronized void stop() {
        isContinue = false;
        notifyAll();
    }

    public boolean isRunning(){
        return isRunning;
    }

    /**
     * 쓰레드 폐기.. 강제로 날라가진 않고 다 마치면 알아서 폐기됨!
     */
    public void shutdown(boolean waitForFinish) {
        // The flags are set inside the lock, but the join below runs after the lock is released,
        // so the worker can still take the monitor while finishing.
        synchronized (this) {
            if(isRunning) {
                callShutdown = true;
                isContinue = false;
                notifyAll();
            }
        }

        if(waitForFinish) {
            // A local copy keeps the null check and join on the same thread object, even if start
            // replaces the field in the meantime.
            Thread thread = this.thread;
            if (thread != null) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                }
            }
        }
    }

    public synchronized void shutdown() {
        if(isRunning) {
            callShutdown = true;
            isContinue = false;
            notifyAll();
        }
    }
}
