/*
 * Width and height pair with helpers between sizes and rects. rect builds a rect at the origin or
 * at an offset, and size reads a rect's size. resize returns a copy with the same top-left and the
 * new size, while resize2 changes the given rect in place.
 */
package com.melveto.ui.layout;

import android.graphics.Rect;

public class Size {
	public int cx;
	public int cy;
	public Size() {
		cx = 0;
		cy = 0;
	}
	
	public Size(Size s) {
		cx = s.cx;
		cy = s.cy;
	}
	
	public Size(int x, int y) {
		cx = x;
		cy = y;
	}
	public Size(Rect r) {
		cx = r.width();
		cy = r.height();
	}
	
	
	public static Rect rect(Size size) {
		return new Rect(0, 0, size.cx, size.cy);
	}
	public static Rect rect(Size size, Offset offset) {
		Rect rect = new Rect(0, 0, size.cx, size.cy);
		if (offset != null) {
			rect.offset(offset.x, offset.y);
		}
		return rect;
	}
	
	public static Size size(Rect rect) {
		return new Size(rect.width(), rect.height());
	}
	/**
	 * Example: rect (10,20,50,60) with size 30x5 gives (10,20,40,25).
	 */
	public static Rect resize(Rect rect, Size s) {
		return new Rect(rect.left, rect.top,
				rect.left + s.cx,  rect.top + s.cy);
	}
	public static Rect resize(Rect rect, int width, int height) {
		return new Rect(rect.left, rect.top, rect.left + width, rect.top + height);
	}
	
	public static void resize2(Rect rect, Size s) {
		rect.right = rect.left + s.cx;
		rect.bottom = rect.top + s.cy;
	}
	public static void resize2(Rect rect, int width, int height) {
		rect.right = rect.left + width;
		rect.bottom = rect.top + height;
	}
		
	public String toString() {
		return "Size [cx=" + cx + ", cy=" + cy + "]";
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Size) {
			Size s = (Size) obj;
			if (s.cx == cx && s.cy == cy) {
				return true;
			}
		}
		return false;
	}
	@Override
	public int hashCode() {
		// This uses the same scheme as Offset, so (2,3) hashes to 20003.
		return cx * 10000 + cy;
	}
}
