/*
 * Image layout that can also carry a progress bar bitmap. setProgressBarName turns isProgressBar
 * on, while the bitmap itself arrives separately through setProgressBar.
 */
package com.melveto.ui.layout;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class ProgressLayout extends ImageLayout{
	private Bitmap progressBar;
	private String progressBarName;
	/**
	 * This stays false unless a name is set, even after a bitmap is given.
	 */
	private boolean isProgressBar = false;
	
	public ProgressLayout(Rect parent, int align, Rect margin, Rect thisRect,
			String imageName) {
		super(parent, align, margin, thisRect, imageName);
	}


	@Override
	public boolean isProgressBar() {
		return isProgressBar;
	}

	public void setProgressBarName(String progressBarName) {
		isProgressBar = true;
		this.progressBarName = progressBarName;
	}

	@Override
	public String getProgressBarName() {
		return progressBarName;
	}

	@Override
	public Bitmap getProgressBar() {
		return progressBar;
	}
	
	public void setProgressBar(Bitmap progressBar) {
		this.progressBar = progressBar;
	}
}
