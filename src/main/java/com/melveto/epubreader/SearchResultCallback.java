package com.melveto.epubreader;

import java.util.ArrayList;

/**
 * Receives search hits from the EPUB and PDF engines; a false return asks the engine to stop.
 */
public interface SearchResultCallback {
    public boolean receiveResult(String fileName, int pageCount, int pageNum, long objectCount, String qutation);

    public boolean onSearchResult(int page, String quotation, ArrayList<float[]> rectList, int order);

    public boolean onSearchResult(String fileName, long objectCount, String qutation);

    public void onFinishedSearch();
}
