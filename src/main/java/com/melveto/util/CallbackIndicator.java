package com.melveto.util;

/**
 * Receives progress of a long job such as a download.
 */
public interface CallbackIndicator {
	/**
	 * @param total total amount of work
	 * @param current amount done so far
	 * @return false to cancel the job
	 */
	boolean setIndicator(long total, long current);
}
