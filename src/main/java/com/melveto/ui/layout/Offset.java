/*
 * Mutable x/y pair with helpers that shift rects. offset returns a shifted copy, offset2 shifts
 * the given rect in place, and leftTop and rightBottom read a corner as an Offset.
 */
package com.melveto.ui.layout;

import android.graphics.Rect;

public class Offset {
	public int x;
	public int y;
	
	public Offset() {
		x = 0;
		y = 0; 
	}
	public Offset(Offset of) {
		x = of.x;
		y = of.y;
	}
	public Offset(int x, int y) {
		this.x = x;
		this.y = y;
	}
	
	/**
	 * A null offset gives an unshifted copy rather than failing.
	 */
	public static Rect offset(Rect rect, Offset of) {
		Rect myRect = new Rect(rect);
		if (of != null) {
			myRect.offset(of.x, of.y);
		}
		return myRect;
		
	}
	
	public static Rect offset(Rect rect, int x, int y) {
		Rect myRect = new Rect(rect);
		myRect.offset(x, y);
		return myRect;
		
	}
	
	public static void offset2(Rect rect, Offset of) {
		if (of != null) {
			rect.offset(of.x, of.y);
		}
	}
	
	public static void offset2(Rect rect, int x, int y) {
		rect.offset(x, y);
	}
	
	public static Offset leftTop(Rect rect) {
		return new Offset(rect.left, rect.top);
	}
	
	public static Offset rightBottom(Rect rect) {
		return new Offset(rect.right, rect.bottom);
	}

	@Override
	public String toString() {
		return "Offset [x=" + x + ", y=" + y + "]";
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Offset) {
			Offset of = (Offset) obj;
			if (of.x == x && of.y == y) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// The hash is x*10000+y, so (3,7) gives 30007. Equal offsets always share a hash, but
		// different pairs can collide.
		return x * 10000 + y;
	}
}
