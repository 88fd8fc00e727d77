/*
 * Bordered background image layout whose drawing is unchanged; it only adds the clickable rect,
 * highlight color and highlight rect to its text form.
 */
package com.melveto.ui.layout;

import android.graphics.Rect;

public class ImageButtonLayout extends BackgroundImageLayout {

	public ImageButtonLayout(Rect parent, int align, Rect margin, Rect thisRect, String imageName) {
		super(parent, align, margin, thisRect, imageName);
	}

	public String toString() {
		return super.toString() + ",clickableRect" + clickableRect + ",revertColor:"
				+ revertColor + ",revertRect:" + revertRect;
	}
}
