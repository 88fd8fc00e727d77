package com.melveto.epubreader;

/**
 * Receives the changes EpubDocument reports while a book is laid out and shown: total height, scroll
 * point, page changes, redraw requests, the add-info bar and native failures.
 */
public interface EpubChangedListener {
    public void changeTotalHeight(int height);

    public void setScrollPoint(int point);

    /**
     * @param side 0 for the left (or only) page, otherwise the right page
     */
    public void changedPage(String contentName, int pageIndex, int startIndex, int side);

    public void needsInvalidate();

    public void reDrawBookmark();

    public void changeAddInfoView(boolean isChangedSetting);

    public void occuredException(Throwable e);
}
