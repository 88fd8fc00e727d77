/*
 * Keeps a list of touchable layouts and follows one touch gesture against it. actionDown picks the
 * first registered layout whose clickable rect holds the point and remembers it. actionMove
 * forgets that layout once the point leaves its full rect. actionUp returns whatever is still
 * remembered. Because the remembered layout is shared state, down, move and up must come in that
 * order for each gesture.
 */
package com.melveto.ui.layout;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/*
 * 实现canvas中布局的一些基本方法，计算坐标
 */
public abstract class AbstractFrame implements Frame{
	protected List<Layout> touchArea = null;
	protected Layout touchLayout = null;
	
	protected AbstractFrame() {
		touchArea = new ArrayList<Layout>();
	}
	@Override
	public void clearTouchArea() {
		touchArea.clear();
	}
	
	@Override
	public void addTouchArea(Layout lay) {
		touchArea.add(lay);
	}

	@Override
	public void removeTouchArea(Layout lay) {
		for(int i = 0; i < touchArea.size(); i ++) {
			Layout tmpLay = touchArea.get(i);
			// Matching is by equal rect, not by the same object, so a different layout with the
			// same rect is removed instead; only the first match goes.
			if (tmpLay.getRect().equals(lay.getRect())) {
				touchArea.remove(i);
				return;
			}
		}
	}
	@Override
	public Layout actionDown(int x, int y) {
		/*
		 * 如果收到actionDown，直接检查所有的touchArea，
		 */
		Layout lay = contains(x, y);
		touchLayout = lay;
		if (lay != null) {
			/*
			 * 该touch点被touchArea消耗掉
			 */
			return lay;
		}
		return null;
	}
	@Override
	public Layout actionMove(int x, int y) {
		/*
		 * 如果之前的touchLayout不会空，检查当前的位置还是否在当前的range中。
		 * 如果不在，则取消touchLayout，（不过滤消耗的范围。。）
		 */
		if (touchLayout != null) {
			Rect rect = touchLayout.getRect();
			if (!rect.contains(x, y)) {
				touchLayout = null;
			}
			return touchLayout;
		}
		return null;
	}
	@Override
	public Layout actionUp(int x, int y) {
		/*
		 * 如果最后actionMove时touchLayot还在，则直接返回。
		 * 虽然这里没有检查x和y。但是touchLayout中肯定不会有错误的。
		 */
		if (touchLayout != null) {
			/*
			 * 该touch点被touchArea消耗掉
			 */
			return touchLayout;
		}
		return null;
	}
	@Override
	public Layout contains(int x, int y) {
		for(int i = 0; i < touchArea.size(); i ++) {
			Layout lay = touchArea.get(i);
			// Areas are checked in the order they were added, so where clickable rects overlap the
			// earliest one wins.
			if (lay.getClickableRect().contains(x, y)) {
				return lay;
			}
		}
		return null;
	}
}
