package com.melveto.epubreader;

/**
 * Options of an EPUB search, read by the native search: how many characters before and after a hit
 * go into its quotation, whether search marks are kept, and the colour hits are marked with.
 */
public class SearchContext {
    private int qutationBeforeCharCount;
    private int qutationAfterCharCount;
    private boolean saveSearchData;
    private int searchColor;

    public int getQutationBeforeCharCount() {
        return qutationBeforeCharCount;
    }

    public void setQutationBeforeCharCount(int qutationBeforeCharCount) {
        this.qutationBeforeCharCount = qutationBeforeCharCount;
    }

    public int getQutationAfterCharCount() {
        return qutationAfterCharCount;
    }

    public void setQutationAfterCharCount(int qutationAfterCharCount) {
        this.qutationAfterCharCount = qutationAfterCharCount;
    }

    public boolean isSaveSearchData() {
        return saveSearchData;
    }

    public void setSaveSearchData(boolean saveSearchData) {
        this.saveSearchData = saveSearchData;
    }

    public int getSearchColor() {
        return searchColor;
    }

    public void setSearchColor(int searchColor) {
        this.searchColor = searchColor;
    }
}
