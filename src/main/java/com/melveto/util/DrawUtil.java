/*
 * Tiles a bitmap across a destination rectangle at its natural size, down one column, along one
 * row or over the whole area, and clips the last tiles so nothing is drawn past the rectangle. It
 * also draws a rounded rectangle with an outline and an inner fill. Each tiling method first trims
 * the source to the destination size, then moves a destination rect of the same size step by step
 * and shrinks both source and destination at the far edge.
 */
package com.melveto.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

public class DrawUtil {
	public static void fillVertical(Bitmap srcBmp, Canvas canvas, Paint paint, Rect dstRect) {
		// The source and destination rects are kept the same size, so the bitmap is never scaled.
		Rect srcRect = new Rect(0, 0, srcBmp.getWidth(), srcBmp.getHeight());
		
		if(srcRect.width() > dstRect.width()) {
			srcRect.right = dstRect.width();
		}
		
		if(srcRect.height() > dstRect.height()) {
			srcRect.bottom = dstRect.height();
		}
		
		Rect destRect = new Rect(dstRect.left, dstRect.top, dstRect.left + srcRect.right, dstRect.top + srcRect.bottom);
		
		while(destRect.top < dstRect.bottom) {
			canvas.drawBitmap(srcBmp, srcRect, destRect, paint);
			
			destRect.offset(0, srcRect.height());
			// The last tile is cut short: with a bitmap 40 pixels tall and a target 100 pixels
			// tall, tiles go at 0, 40 and 80, the third uses only 20 source rows, and the next
			// step to 100 ends the loop.
			if(destRect.bottom > dstRect.bottom) {
				srcRect.bottom = dstRect.bottom - destRect.top;
				destRect.bottom = dstRect.bottom;
			}
		}
	}
	
	public static void fillHorizon(Bitmap srcBmp, Canvas canvas, Paint paint, Rect dstRect) {
		Rect srcRect = new Rect(0, 0, srcBmp.getWidth(), srcBmp.getHeight());
		
		if(srcRect.width() > dstRect.width()) {
			srcRect.right = dstRect.width();
		}
		
		if(srcRect.height() > dstRect.height()) {
			srcRect.bottom = dstRect.height();
		}
		
		Rect destRect = new Rect(dstRect.left, dstRect.top, dstRect.left + srcRect.right, dstRect.top + srcRect.bottom);
		
		while(destRect.left < dstRect.right) {
			canvas.drawBitmap(srcBmp, srcRect, destRect, paint);
			
			destRect.offset(srcRect.width(), 0);
			// Applies the same clipping as fillVertical, but at the right edge.
			if(destRect.right > dstRect.right) {
				srcRect.right = dstRect.right - destRect.left;
				destRect.right = dstRect.right;
			}
		}
	}
	
	public static void fillRect(Bitmap srcBmp, Canvas canvas, Paint paint, Rect dstRect) {
		Rect srcRect = new Rect(0, 0, srcBmp.getWidth(), srcBmp.getHeight());
		Rect orgSrcRect = new Rect(0, 0, srcBmp.getWidth(), srcBmp.getHeight());
		
		if(srcRect.width() > dstRect.width()) {
			srcRect.right = dstRect.width();
		}
		
		if(srcRect.height() > dstRect.height()) {
			srcRect.bottom = dstRect.height();
		}
		
		// tileRect is the part of the bitmap drawn for the current tile; it shrinks at the right and bottom edges
		Rect tileRect = new Rect(srcRect);
		Rect destRect = new Rect(dstRect.left, dstRect.top, dstRect.left + srcRect.right, dstRect.top + srcRect.bottom);
		
		while(destRect.top < dstRect.bottom) {
			while(destRect.left < dstRect.right) {
				canvas.drawBitmap(srcBmp, tileRect, destRect, paint);
				
				destRect.offset(tileRect.width(), 0);
				if(destRect.right > dstRect.right) {
					tileRect.right = dstRect.right - destRect.left;
					destRect.right = dstRect.right;
				}
			}

			// Each new row restores the full tile width and starts again at the left edge; rows
			// advance by the full tile height, and only the last row is shortened through
			// tileRect.bottom.
			tileRect.right = srcRect.right;
			
			destRect.left = dstRect.left;
			destRect.right = dstRect.left + srcRect.right;
			destRect.offset(0, srcRect.height());
			if(destRect.bottom > dstRect.bottom) {
				tileRect.bottom = dstRect.bottom - destRect.top;
				destRect.bottom = dstRect.bottom;
			}
		}
	}

	/**
	 * Draw round rect
	 * @param rect
	 * @param canvas
	 * @param paint
	 * @param lineSize
	 * @param roundColor
	 * @param fillColor
	 */
	public static void drawRound(Rect rect, Canvas canvas, Paint paint, int lineSize, int roundColor, int fillColor) {
		Path path = new Path();
		
		// Corners use a fixed radius of 15 pixels, and the stroke is centered on the path, so half
		// of lineSize falls outside rect.
		path.addRoundRect(new RectF(rect), 15f, 15f, Path.Direction.CW);
		
		// draw outline
		paint.setColor(roundColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(lineSize);
		canvas.drawPath(path, paint);
		
		path.reset();
		
		// draw fill
		RectF fill = new RectF(rect);
		fill.left += lineSize;
		fill.top += lineSize;
		fill.right -= lineSize;
		fill.bottom -= lineSize;
		
		path.addRoundRect(fill, 15f, 15f, Path.Direction.CW);
		// The paint is left in FILL style with fillColor, so a caller that reuses it must set its
		// color and style again.
		paint.setColor(fillColor);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);
	}
}
