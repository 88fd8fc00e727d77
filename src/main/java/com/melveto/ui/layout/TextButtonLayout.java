/*
 * Places and draws a single line of button text using the inherited parent, margin, rect and align
 * values plus optional horizontal padding. getTextRect reports where text of a given width would
 * sit, while each drawText overload picks a destination rectangle and hands it to drawInternal,
 * which sets up the Paint and draws.
 */
package com.melveto.ui.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class TextButtonLayout extends ImageButtonLayout {
	private int textSize;
	private int textColor;
	/**
	 * Null means no padding; only its left and right values are used, to widen the text box and to
	 * shift the text inside it.
	 */
	private Rect padding = null;

	public TextButtonLayout(Rect parent, int align, Rect margin, Rect rect, int textSize, int textColor) {
		super(parent, align, margin, rect, null);
	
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
	 * @param padding the padding to set
	 */
	public void setPadding(Rect padding) {
		this.padding = padding;
	}
	
	/**
	 * @return the padding
	 */
	@Override
	public Rect getPadding() {
		return padding;
	}

	/**
	 * @return the textRect
	 */
	@Override
	public Rect getTextRect(int textWidth) {
		// The box spans the inherited rect vertically and is textWidth wide plus padding, so a
		// width of 60 with padding 5 and 5 gives 70.
		Rect textRect = new Rect(0, rect.top, textWidth, rect.bottom);
		
		if(padding != null)
			textRect.right += padding.left + padding.right;
		
		// low two bits of align: 1 = left, 2 = right, 3 = center
		switch(align & 0x3) {
		case 1:
			if(margin != null)
				textRect.offset(parent.left + margin.left, 0);
			
			break;
		case 2:
			if(margin != null)
				textRect.offset(parent.left + parent.width() - margin.right - textRect.width(), 0);
			
			break;
		case 3:
			{
				int xoff = (parent.width() - textRect.width()) / 2;
				textRect.offset(parent.left + xoff, 0);
			}
			
			break;
		}
		
		return textRect;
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
		// The box is textSize tall starting at dst.top, so the baseline lands at dst.top +
		// textSize - descent and the text is anchored to the top of dst.
		Rect textRect = new Rect(0, dst.top, (int)textWidth, dst.top + textSize);
		
		int px = 0;
		if(padding != null) {
			textRect.right += padding.left + padding.right;
			px = padding.left;
		}
		
		// 1 = left, 2 = right, anything else is centered
		switch(align & 0x3) {
		case 1:
			textRect.offset(dst.left, 0);
			break;
		case 2:
			textRect.offset(dst.right - textRect.width(), 0);
			break;
		default:
			{
				int xoff = (dst.width() - textRect.width()) / 2;
					
				textRect.offset(dst.left + xoff, 0);
			}
			break;
		}
		
		// Drawing starts padding.left inside the box: text 60 wide with padding 5 and 5, centered
		// in a dst spanning 0..100, gives a box of 15..85 and text starting at x 20.
		canvas.drawText(text, textRect.left + px, textRect.bottom - paint.descent(), paint);
	}

	@Override
	public void drawText(String text, Canvas canvas, Paint paint) {
		drawInternal(text, new Rect(rect), canvas, paint);
	}

	@Override
	public void drawText(String text, Rect dst, Canvas canvas, Paint paint) {
		if(dst == null)
			dst = new Rect(rect);
		
		drawInternal(text, dst, canvas, paint);
	}

	@Override
	public void drawText(String text, Offset offset, Canvas canvas, Paint paint) {
		Rect dst = Offset.offset(rect, offset);
		drawInternal(text, dst, canvas, paint);
	}
}
