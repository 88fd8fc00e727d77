/*
 * Single callback that lets a timer push a long value to its display.
 */
package com.melveto.tts;

public interface TimerUI {
	public void spend(long min);
}
