/*
 * Places a rect inside a parent rect from alignment bits and a margin, and is the base layout
 * whose drawing and style queries do nothing. Subclasses override those defaults. The constructor
 * moves the requested size to the parent's top-left corner, then shifts it by the low two bits
 * horizontally and the next two vertically. The placed rect also becomes the clickable and
 * highlight rect, with a faint white highlight color.
 */
package com.melveto.ui.layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.io.IOException;

public class AlignLayout implements Layout{
	/**
	 * Bits 1 and 2 give the horizontal alignment and bits 4 and 8 the vertical one. A zero in
	 * either pair leaves the rect at the parent's top or left edge on that axis.
	 */
	protected int align;
	
	protected Rect margin;
	protected Rect parent;
	protected Rect rect;
	
	
	protected int revertColor;
	protected Rect revertRect;
	protected Rect clickableRect;
	
	/**
	 * rect, clickable and revert rects are new copies, while parent and margin are shared with the
	 * source. The source's clickable and revert rects may be the very object of its rect, but here
	 * they become separate objects, so later changes to one no longer show in the others.
	 */
	public AlignLayout(AlignLayout lay) {
		align = lay.align;
		parent = lay.parent;
		margin = lay.margin;
		rect = new Rect(lay.rect);
		if (lay.clickableRect != null) {
			clickableRect = new Rect(lay.clickableRect);
		}
		
		revertColor = lay.revertColor;
		if (lay.revertRect != null) {
			revertRect = new Rect(lay.revertRect);
		}
	}
	
	/**
	 * 根据对齐计算新的rect
	 * @param parent  在基准矩形的基础上进行对齐。如果解析代码时，最外层的矩形就是整个屏幕的rect。
	 * @param align   align的填充方式。
	 * @param thisRect  本次需要填充的rect对象，如果为空，直接取parent
	 */
	public AlignLayout(Rect parent, int align, Rect margin, Rect thisRect) {
		initilize(parent, align,  margin, thisRect);
	}
	
	private void initilize(Rect parent, int align, Rect margin, Rect thisRect) {
		this.align = align;
		this.parent = parent;
		this.margin = margin;
		// With no parent, the rect, clickable and revert rects stay null and the highlight color
		// stays zero.
		if (parent == null) {
			return;
		}

		// thisRect supplies only a size and its own position is dropped; with no thisRect the rect
		// fills the parent.
		if (thisRect == null) {
			this.rect = new Rect(this.parent);
		} else {
			this.rect = new Rect(0, 0, thisRect.width(), thisRect.height());
			rect.offset(parent.left, parent.top);
		}

		// 水平对齐：1 左，2 右，3 居中
		int alignH = (this.align & 3);
		switch (alignH) {
		case 1:
			if (this.margin != null) {
				rect.offset(this.margin.left, 0);
			}
			break;
		case 2:
			if (this.margin != null) {
				rect.offset(this.parent.right - this.margin.right - rect.right,
						0);
			} else {
				rect.offset(this.parent.right - rect.right, 0);
			}
			break;

		// Centering ignores the margin. For example, parent width 100 and rect width 20 shift the
		// rect 40 from the parent's left.
		case 3:
			rect.offset((this.parent.width() - rect.width()) / 2, 0);
			break;
		}

		// 垂直对齐：4 上，8 下，12 居中
		int alignV = (this.align & 12);
		switch (alignV) {
		case 4:
			if (this.margin != null) {
				rect.offset(0, this.margin.top);
			}
			break;
		// The shift makes the rect's bottom land exactly on parent.bottom minus the bottom margin.
		case 8:
			if (this.margin != null) {
				rect.offset(0, parent.bottom - margin.bottom - rect.bottom);
			} else {
				rect.offset(0, this.parent.bottom - rect.bottom);
			}
			break;

		case 12:
			rect.offset(0, (this.parent.height() - rect.height()) / 2);
			break;
		}
		
		// The clickable and revert rects are the same object as rect here. A change made through
		// any of them shows in all three until setClickableRect or setRevertRect replaces them.
		clickableRect = rect;
		revertRect = clickableRect;
		revertColor = Color.argb(32, 255, 255, 255);
	}

	@Override
	public Rect getParent() {
		return parent;
	}

	@Override
	public Rect getRect() {
		return rect;
	}

	/**
	 * This also points revertRect at the new rect, so a separate revert rect must be set after
	 * calling this.
	 */
	@Override
	public void setClickableRect(Rect rect) {
		clickableRect = rect;
		revertRect = clickableRect;
	}

	@Override
	public void setRevertColor(int revertColor) {
		this.revertColor = revertColor;
	}

	@Override
	public void setRevertRect(Rect rect) {
		revertRect = rect;
	}
	@Override
	public Rect getClickableRect() {
		return clickableRect;
	}

	@Override
	public int getRevertColor() {
		return revertColor;
	}

	
	@Override
	public Rect getRevertRect() {
		return revertRect;
	}
	
	/**
	 * The drawing methods only log; subclasses that draw override them.
	 */
	@Override
	public void draw(Canvas canvas, Paint paint) throws IOException {
		Log.e("AlignLayout"," draw not implements");
	}
	@Override
	public void draw(Rect rect, Canvas canvas, Paint paint) throws IOException {
		Log.e("AlignLayout"," draw not implements");
	}

	@Override
	public void draw(Offset of, Canvas canvas, Paint paint) throws IOException {
		Log.e("AlignLayout", " draw not implements");
	}

	@Override
	public void drawText(String text, Canvas canvas, Paint paint) {
		Log.e("AlignLayout", " drawText not implements");
	}

	@Override
	public void drawText(String text, Rect rect, Canvas canvas, Paint paint) {
		Log.e("AlignLayout", " drawText not implements");
	}

	@Override
	public void drawText(String text, Offset of, Canvas canvas, Paint paint) {
		Log.e("AlignLayout", " drawText not implements");
	}

	@Override
	public String toString() {
		return "parent:" + parent + ",thisRect:" + rect;
	}
	
	/**
	 * The style queries return false, zero or null, so any layout can be asked without knowing its
	 * subclass.
	 */
	@Override
	public boolean isBackground() {
		return false;
	}

	@Override
	public int getBackground() {
		return 0;
	}

	@Override
	public int getBorderSize() {
		return 0;
	}

	@Override
	public int getBorderColor() {
		return 0;
	}
	@Override
	public boolean isBackgroundImage() {
		return false;
	}
	@Override
	public String getLeftBorderName() {
		return null;
	}
	@Override
	public String getTopBorderName() {
		return null;
	}
	@Override
	public String getRightBorderName() {
		return null;
	}
	@Override
	public String getBottomBorderName() {
		return null;
	}
	@Override
	public boolean hasBorderImage() {
		return false;
	}
	@Override
	public Bitmap getLeftBorder() {
		return null;
	}
	@Override
	public Bitmap getTopBorder() {
		return null;
	}
	@Override
	public Bitmap getRightBorder() {
		return null;
	}
	@Override
	public Bitmap getBottomBorder() {
		return null;
	}
	@Override
	public boolean isBitmap() {
		return false;
	}
	@Override
	public String getImageName() {
		return null;
	}
	@Override
	public Bitmap getBitmap() {
		return null;
	}
	@Override
	public boolean isProgressBar() {
		return false;
	}
	@Override
	public String getProgressBarName() {
		return null;
	}
	@Override
	public Bitmap getProgressBar() {
		return null;
	}
	@Override
	public Rect getPadding() {
		return null;
	}
	@Override
	public Rect getTextRect(int length) {
		return null;
	}
	@Override
	public boolean isCheckBox() {
		return false;
	}
	@Override
	public Bitmap getCheckedImage() {
		return null;
	}
	@Override
	public String getCheckedImageName() {
		return null;
	}
	@Override
	public int getTextSize() {
		return 0;
	}
	@Override
	public int getTextColor() {
		return 0;
	}
}
