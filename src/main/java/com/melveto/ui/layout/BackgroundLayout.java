/*
 * Fills the placed rect with a solid color. If borderSize is above zero, it first strokes an
 * outline in borderColor. Border size and color start at zero and are set after construction.
 */
package com.melveto.ui.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;

public class BackgroundLayout extends AlignLayout {
	private int color;
	private int borderSize;
	private int borderColor;
	public BackgroundLayout(Rect parent, int align, Rect margin,
			Rect thisRect, int color) {
		super(parent, align, margin, thisRect);
		this.color = color;
	}

	@Override
	public boolean isBackground() {
		return true;
	}

	@Override
	public int getBackground() {
		return color;
	}

	@Override
	public int getBorderSize() {
		return borderSize;
	}

	@Override
	public int getBorderColor() {
		return borderColor;
	}
	
	public void setBorderSize(int borderSize) {
		this.borderSize = borderSize;
	}
	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
	}

	/**
	 * The paint's style and color are left changed after this call; each step sets them again
	 * before it draws.
	 */
	private void drawInternal(Rect rect, Canvas canvas,
							  Paint paint) throws IOException {
		// With a border, the fill rect shrinks by borderSize on each side. For example, rect
		// (0,0,100,40) with size 4 fills (4,4,96,36).
		if (borderSize > 0) {
			paint.setStrokeWidth(borderSize);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(borderColor);
			canvas.drawRect(rect, paint); // 画边框
			rect.inset(borderSize, borderSize);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		canvas.drawRect(rect, paint);
	}
	
	
	@Override
	public void draw(Canvas canvas, Paint paint) throws IOException {
		Rect myRect = new Rect(rect);
		drawInternal(myRect, canvas, paint);
	}

	/**
	 * A null rect falls back to the layout's own rect. Either way a copy is passed, because
	 * drawInternal insets it.
	 */
	@Override
	public void draw(Rect rect, Canvas canvas, Paint paint) throws IOException {
		Rect myRect;
		if (rect == null) {
			myRect = new Rect(this.rect);

		} else {
			myRect = new Rect(rect);
		}
		drawInternal(myRect, canvas, paint);
	}

	@Override
	public void draw(Offset of, Canvas canvas, Paint paint) throws IOException {
		Rect myRect = Offset.offset(rect, of);
		drawInternal(myRect, canvas, paint);
	}

	@Override
	public String toString() {
		return super.toString() + ",color:" + color;
	}
}
