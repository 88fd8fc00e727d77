/*
 * Image layout that also holds a second bitmap and its name for the checked state. Both start null
 * and are set on their own, and isCheckBox returns true to mark this kind among layouts.
 */
package com.melveto.ui.layout;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class CheckBoxLayout extends ImageLayout {
	private Bitmap checkedImage;
	private String checkedImageName;
	
	public CheckBoxLayout(Rect parent, int align, Rect margin,
			Rect thisRect, String imageName) {
		super(parent, align, margin, thisRect, imageName);
	}

	@Override
	public Bitmap getCheckedImage() {
		return checkedImage;
	}

	public void setCheckedImage(Bitmap checkedImage) {
		this.checkedImage = checkedImage;
	}

	@Override
	public String getCheckedImageName() {
		return checkedImageName;
	}

	public void setCheckedImageName(String checkedImageName) {
		this.checkedImageName = checkedImageName;
	}
	
	@Override
	public boolean isCheckBox() {
		return true;
	}
}
