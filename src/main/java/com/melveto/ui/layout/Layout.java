package com.melveto.ui.layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;

/**
 * A rectangle placed on a canvas inside its parent, with what is drawn in it (background colour,
 * background image with border images, image, progress bar, check box or text) and the area that
 * reacts to touches.
 */
public interface Layout {
	/**
	 * @return the rect this layout was aligned in
	 */
	Rect getParent();

	/**
	 * @return the aligned rect of this layout
	 */
	Rect getRect();

	void setClickableRect(Rect rect);

	void setRevertColor(int revertColor);

	void setRevertRect(Rect rect);

	/**
	 * @return the rect that takes touches
	 */
	Rect getClickableRect();

	/**
	 * @return the colour drawn over revertRect while pressed
	 */
	int getRevertColor();

	Rect getRevertRect();

	/**
	 * Draws into this layout's own rect.
	 */
	void draw(Canvas canvas, Paint paint) throws IOException;

	/**
	 * Draws into the given rect; a null rect means this layout's own rect.
	 */
	void draw(Rect rect, Canvas canvas, Paint paint) throws IOException;

	/**
	 * Draws into this layout's rect moved by the offset.
	 */
	void draw(Offset of, Canvas canvas, Paint paint) throws IOException;

	void drawText(String text, Canvas canvas, Paint paint);

	void drawText(String text, Rect rect, Canvas canvas, Paint paint);

	void drawText(String text, Offset of, Canvas canvas, Paint paint);

	boolean isBackground();

	int getBackground();

	int getBorderSize();

	int getBorderColor();

	boolean isBackgroundImage();

	String getLeftBorderName();

	String getTopBorderName();

	String getRightBorderName();

	String getBottomBorderName();

	boolean hasBorderImage();

	Bitmap getLeftBorder();

	Bitmap getTopBorder();

	Bitmap getRightBorder();

	Bitmap getBottomBorder();

	boolean isBitmap();

	String getImageName();

	Bitmap getBitmap();

	boolean isProgressBar();

	String getProgressBarName();

	Bitmap getProgressBar();

	Rect getPadding();

	/**
	 * @param length width of the text
	 * @return the box the text is drawn in
	 */
	Rect getTextRect(int length);

	boolean isCheckBox();

	Bitmap getCheckedImage();

	String getCheckedImageName();

	int getTextSize();

	int getTextColor();
}
