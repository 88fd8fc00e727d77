/*
 * Plain aligned layout used as a button. It only raises the highlight alpha from 32 to 128 and
 * adds the clickable and highlight fields to its text form.
 */
package com.melveto.ui.layout;

import android.graphics.Color;
import android.graphics.Rect;

public class ButtonLayout extends AlignLayout {
	public ButtonLayout(Rect parent, int align, Rect margin, Rect thisRect) {
		super(parent, align, margin, thisRect);
        revertColor = Color.argb(0x80, 255, 255, 255);
	}
	@Override
	public String toString() {
		return super.toString() + ",clickableRect" + clickableRect + ",revertColor:"
				+ revertColor + ",revertRect:" + revertRect;
	}
}
