/*
 * Draws an image layout framed by up to four border bitmaps. Each border that is present is tiled
 * along its side of the target rect, and the rect then shrinks by that border's thickness. The
 * centre that remains is filled with the main bitmap. Border names are stored apart from the
 * bitmaps, which are supplied later through the setters.
 */
package com.melveto.ui.layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;

public class BackgroundImageLayout extends ImageLayout {
	private String leftName;
	private String topName;
	private String rightName;
	private String bottomName;

	/**
	 * Only setBorderName sets this and nothing clears it, so it means names were given, not that
	 * bitmaps are loaded.
	 */
	private boolean hasBorderImage = false;

	private Bitmap leftBorder;
	private Bitmap topBorder;
	private Bitmap rightBorder;
	private Bitmap bottomBorder;


	public BackgroundImageLayout(Rect parent, int align, Rect margin,
			Rect thisRect, String imageName) {
		super(parent, align, margin, thisRect, imageName);
	}

	public void setBorderName(String leftName, String topName,
			String rightName, String bottomName) {
		hasBorderImage = true;
		this.leftName = leftName;
		this.topName = topName;
		this.rightName = rightName;
		this.bottomName = bottomName;
	}

	public void setBorderImage(Bitmap leftBit, Bitmap topBit, Bitmap rightBit,
			Bitmap bottomBit) {
		this.leftBorder = leftBit;
		this.topBorder = topBit;
		this.rightBorder = rightBit;
		this.bottomBorder = bottomBit;
	}

	public void setLeftBorder(Bitmap bit) {
		this.leftBorder = bit;
	}

	public void setRightBorder(Bitmap bit) {
		this.rightBorder = bit;
	}

	public void setTopBorder(Bitmap bit) {
		this.topBorder = bit;
	}

	public void setBottomBorder(Bitmap bit) {
		this.bottomBorder = bit;
	}
	@Override
	public String getLeftBorderName() {
		return leftName;
	}

	@Override
	public String getTopBorderName() {
		return topName;
	}

	@Override
	public String getRightBorderName() {
		return rightName;
	}

	@Override
	public String getBottomBorderName() {
		return bottomName;
	}

	@Override
	public boolean hasBorderImage() {
		return hasBorderImage;
	}
	@Override
	public Bitmap getLeftBorder() {
		return leftBorder;
	}

	@Override
	public Bitmap getRightBorder() {
		return rightBorder;
	}

	@Override
	public Bitmap getTopBorder() {
		return topBorder;
	}

	@Override
	public Bitmap getBottomBorder() {
		return bottomBorder;
	}

	/**
	 * The rect passed in is shrunk in place, so every draw method hands over a copy to keep the
	 * layout's own rect unchanged.
	 */
	private void drawInternal(Rect rect, Canvas canvas,
							  Paint paint) throws IOException {
		Rect myRect;
		// Left and right are cut first, so the top and bottom borders span only the width between
		// them. Example: rect (0,0,100,50) with 10-wide side borders and a 5-high top border gives
		// strips (0,0,10,50), (90,0,100,50) and (10,0,90,5), and the centre starts at (10,5).
		if (leftBorder != null) {
			myRect = new Rect(rect.left, rect.top,
					rect.left + leftBorder.getWidth(), rect.bottom);
			com.melveto.util.DrawUtil.fillVertical(leftBorder, canvas, paint, myRect);
			rect.left += leftBorder.getWidth();
		}
		if (rightBorder != null) {
			myRect = new Rect(rect.right - rightBorder.getWidth(), rect.top,
					rect.right, rect.bottom);
			com.melveto.util.DrawUtil.fillVertical(rightBorder, canvas, paint, myRect);
			rect.right -= rightBorder.getWidth();
		}
		if (topBorder != null) {
			myRect = new Rect(rect.left, rect.top, rect.right, rect.top
					+ topBorder.getHeight());
			com.melveto.util.DrawUtil.fillHorizon(topBorder, canvas, paint, myRect);

			rect.top += topBorder.getHeight();
		}
		if (bottomBorder != null) {
			myRect = new Rect(rect.left, rect.bottom - bottomBorder.getHeight(),
					rect.right, rect.bottom);
			com.melveto.util.DrawUtil.fillHorizon(bottomBorder, canvas, paint, myRect);

			rect.bottom -= bottomBorder.getHeight();
		}
		// If the main bitmap is null, the centre is left unpainted but the borders are still
		// drawn.
		Bitmap bitmap = super.getBitmap();
		if (bitmap != null) {
			com.melveto.util.DrawUtil.fillRect(bitmap, canvas, paint, rect);
		}
	}

	@Override
	public void draw(Canvas canvas, Paint paint) throws IOException {
		Rect myRect = new Rect(rect);
		drawInternal(myRect, canvas, paint);
	}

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

	/**
	 * Offset.offset already returns a new rect, so no extra copy is needed before it is shrunk.
	 */
	@Override
	public void draw(Offset of, Canvas canvas, Paint paint) throws IOException {
		Rect myRect = Offset.offset(rect, of);
		drawInternal(myRect, canvas, paint);
	}

	@Override
	public boolean isBackgroundImage() {
		return true;
	}
}
