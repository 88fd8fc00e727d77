package com.melveto.thread;

/**
 * A job that runs on its own worker thread.
 */
public interface Taeyeon extends Runnable {
}
