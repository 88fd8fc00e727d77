/*
 * Turns a horizontal fling on the bookshelf screen into a moveBookShelf() call on the activity.
 * The allowed fling speeds come from the system ViewConfiguration at construction. On each fling
 * the required distance is a fraction of the current screen width, chosen by orientation and by a
 * diagonal-size tablet test. The gesture must move more horizontally than vertically, be longer
 * than that distance and have a speed strictly between the two limits. The method returns true
 * only when it moved the shelf.
 */
package com.melveto.hyoyeon.job;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.melveto.ui.BookShelfActivity;

public class SwipeBookShelf extends GestureDetector.SimpleOnGestureListener {

	public static final int SWIPE_DIRECTION_NONE = 0;
	public static final int SWIPE_DIRECTION_RIGHT_TO_LEFT = 1;
	public static final int SWIPE_DIRECTION_LEFT_TO_RIGHT = 2;

	private BookShelfActivity bookShelfActivity;

	private int minSwipeVelocity;
	private int maxSwipeVelocity;

	public SwipeBookShelf(BookShelfActivity bookShelfActivity) {
		this.bookShelfActivity = bookShelfActivity;

		ViewConfiguration vanilla = ViewConfiguration.get(bookShelfActivity);

		minSwipeVelocity = vanilla.getScaledMinimumFlingVelocity();
		maxSwipeVelocity = vanilla.getScaledMaximumFlingVelocity();
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		
		DisplayMetrics metrics = new DisplayMetrics();
		bookShelfActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int w = metrics.widthPixels;

		int swipeDistance;
		
		// The threshold uses integer division of the width: a 1080 px portrait phone needs more
		// than 540 px, a 1200 px portrait tablet 400, a 1920 px landscape tablet 480, and a 2340
		// px landscape phone 780.
		if (bookShelfActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (isTablet(metrics)) {
				swipeDistance = w / 3;
			} else {
				swipeDistance = w / 2;
			}
		} else {
			if (isTablet(metrics)) {
				swipeDistance = w / 4;
			} else {
				swipeDistance = w / 3;
			}
		}

		float distanceX = e2.getX() - e1.getX();
		float distanceY = e2.getY() - e1.getY();
		float absoluteVelocityX = Math.abs(velocityX);
		float absoluteDistanceX = Math.abs(distanceX);
		float absoluteDistanceY = Math.abs(distanceY);

		// When the horizontal and vertical distances are equal, the fling is not treated as
		// horizontal and is ignored.
		if (absoluteDistanceX > absoluteDistanceY) { // horizontal swipe
			boolean distanceHorizontallyLongEnough = (absoluteDistanceX > swipeDistance);
			boolean horizontalSpeedFastEnough = ((absoluteVelocityX > minSwipeVelocity) && (absoluteVelocityX < maxSwipeVelocity));

			if (distanceHorizontallyLongEnough && horizontalSpeedFastEnough) {
				// A negative distanceX means the finger ended left of where it started.
				if (distanceX < 0) {
					bookShelfActivity.moveBookShelf(SWIPE_DIRECTION_RIGHT_TO_LEFT);
				} else {
					bookShelfActivity.moveBookShelf(SWIPE_DIRECTION_LEFT_TO_RIGHT);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * The diagonal is worked out in inches from pixels divided by dpi. For 1080x1920 px at 420 dpi
	 * that gives about 2.57 by 4.57 inches and a 5.25 inch diagonal, so the device counts as a
	 * phone. Rotation swaps width and height but leaves the diagonal unchanged.
	 */
	private boolean isTablet(DisplayMetrics dm) {
		// Compute screen size
		float screenWidth  = dm.widthPixels / dm.xdpi;
		float screenHeight = dm.heightPixels / dm.ydpi;
		double size = Math.sqrt(screenWidth * screenWidth + screenHeight * screenHeight);

		// Tablet devices have a screen diagonal of at least 6.5 inches
		
		if( size >= 6.5) {
			return true;
		}
		return false;
	}
}
