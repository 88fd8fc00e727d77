package com.melveto.ui.layout;

/**
 * Holds the touch areas of a canvas and finds which layout a touch belongs to.
 */
public interface Frame {
	void clearTouchArea();

	void addTouchArea(Layout lay);

	void removeTouchArea(Layout lay);

	/**
	 * @return the layout that took the press, or null
	 */
	Layout actionDown(int x, int y);

	/**
	 * @return the pressed layout while the pointer stays inside it, or null
	 */
	Layout actionMove(int x, int y);

	/**
	 * @return the pressed layout if the gesture ended inside it, or null
	 */
	Layout actionUp(int x, int y);

	/**
	 * @return the touch area whose clickable rect holds the point, or null
	 */
	Layout contains(int x, int y);
}
