/*
 * Callbacks through which PDF viewer controls ask the viewer to switch mode, turn direction or
 * page, redraw bookmarks, and start or jump to a search result.
 */
package com.melveto.pdfreader;

import android.os.Bundle;

import com.melveto.epubreader.SearchResultCallback;

import java.util.ArrayList;

public interface PdfChangedListener {
	public abstract void changeViewerMode();
	public abstract void changePageDirection(int direction);
	public abstract void onSearchStart(String searchString, SearchResultCallback callback);
	public abstract void movePage(int page);
	public abstract void reDrawBookmark();
	/**
	 * Carries the target page, the highlight rectangles as float arrays, and a bundle of extra
	 * result details.
	 */
	public abstract void moveSearchResult(int page, ArrayList<float[]> highlightRects, Bundle searchResultInfo);
}
