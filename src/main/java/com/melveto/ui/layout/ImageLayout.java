/*
 * Aligned layout that fills a rect with one bitmap through DrawUtil.fillRect. The image name is
 * kept alongside, and the bitmap arrives later through setBitmap, so drawing before that passes
 * null.
 */
package com.melveto.ui.layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;

public class ImageLayout extends AlignLayout {
	private String imageName;
	private Bitmap bitmap;
	
	public ImageLayout(Rect parent, int align, Rect margin, Rect thisRect,
			String imageName) {
		super(parent, align, margin, thisRect);
		this.imageName = imageName;
	}

	
	public void setImageName(String name) {
		imageName = name;
	}


	@Override
	public String getImageName() {
		return imageName;
	}


	public void setBitmap(Bitmap bit) {
		bitmap = bit;
	}


	@Override
	public Bitmap getBitmap() {
		return bitmap;
	}


	@Override
	public void draw(Canvas canvas, Paint paint) throws IOException {
		com.melveto.util.DrawUtil.fillRect(bitmap, canvas, paint, rect);
	}

	/**
	 * A null rect falls back to the layout's own rect, which is passed on directly, unlike in the
	 * bordered subclass, which copies it.
	 */
	@Override
	public void draw(Rect rect, Canvas canvas, Paint paint) throws IOException {
		if (rect == null) {
			rect = this.rect;
		}
		com.melveto.util.DrawUtil.fillRect(bitmap, canvas, paint, rect);
	}

	/**
	 * This draws at a shifted copy and leaves the layout's own rect in place.
	 */
	@Override
	public void draw(Offset of, Canvas canvas, Paint paint) throws IOException {
		Rect myRect = Offset.offset(rect, of);
		com.melveto.util.DrawUtil.fillRect(bitmap, canvas, paint, myRect);
	}

	@Override
	public String toString() {
		return super.toString() + ",imageName:" + imageName;
	}
	
	@Override
	public boolean isBitmap() {
		return true;
	}
}
