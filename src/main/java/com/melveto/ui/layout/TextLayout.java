/*
 * Draws one line of text, always left-aligned in the destination rectangle and resting on its
 * bottom edge, and cuts it short with an ellipsis when it is wider than that rectangle. The three
 * drawText overloads only choose the rectangle (the inherited rect, a given one, or rect passed
 * through Offset.offset) and then share drawInternal.
 */
package com.melveto.ui.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class TextLayout extends AlignLayout {
	private int textSize;
	private int textColor;

	public TextLayout(Rect parent, int align, Rect margin, Rect rect, int textSize, int textColor) {
		super(parent, align, margin, rect);
		
		this.textSize = textSize;
		this.textColor = textColor;
	}

	/**
	 * @param textSize the textSize to set
	 */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	/**
	 * @param textColor the textColor to set
	 */
	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	/**
	 * @return the textColor
	 */
	@Override
	public int getTextColor() {
		return textColor;
	}

	/**
	 * @return the textSize
	 */
	@Override
	public int getTextSize() {
		return textSize;
	}

	private void drawInternal(String text, Rect dst, Canvas canvas, Paint paint) {
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(textSize);
		paint.setColor(textColor);

		float textWidth = paint.measureText(text);
		
		// Every baseline below sits descent above dst.bottom, so descenders end on the bottom edge
		// of the rectangle.
		Paint.FontMetrics fm = paint.getFontMetrics();
		
		if(textWidth > dst.width()) {
			// text does not fit: cut it and append an ellipsis
			float txw = paint.measureText("...");
			int lth = text.length();
			
			float[] widths = new float[lth];
			paint.getTextWidths(text, widths);
			
			float tx = 0;
			
			for(int i = 0; i < lth; i++) {
				float ch = widths[i];
				
				// Characters are added while they and the ellipsis stay narrower than dst: with
				// dst 100 wide, an ellipsis 12 wide and characters 10 wide, i=8 gives
				// 80+10+12=102, so 8 characters are drawn and the ellipsis starts at x 80.
				if(tx + ch + txw >= dst.width()) {
					canvas.drawText(text, 0, i, dst.left, dst.bottom - fm.descent, paint);
					canvas.drawText("...", dst.left + tx, dst.bottom - fm.descent, paint);
					
					break;
				}
				
				tx += ch;
			}
		}
		else {
			canvas.drawText(text, dst.left, dst.bottom - fm.descent, paint);
		}
	}

	@Override
	public void drawText(String text, Canvas canvas, Paint paint) {
		drawInternal(text, new Rect(rect), canvas, paint);
	}

	@Override
	public void drawText(String text, Rect dst, Canvas canvas, Paint paint) {
		drawInternal(text, dst != null ? dst : rect, canvas, paint);
	}

	@Override
	public void drawText(String text, Offset offset, Canvas canvas, Paint paint) {
		Rect dst = Offset.offset(rect, offset);
		drawInternal(text, dst, canvas, paint);
	}
}
