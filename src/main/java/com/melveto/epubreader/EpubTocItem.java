package com.melveto.epubreader;

import com.melveto.epub.NavPoint;
import com.melveto.sunny.TocItem;

/**
 * Table-of-contents entry of an EPUB, built from a navigation point of the NavMap. pageIndex and
 * heightIndex are the entry's page and point inside its content; total and totalHeight are the same
 * positions in the whole book, once the pages and heights of the earlier contents are added.
 */
public class EpubTocItem implements TocItem {
    private int depth;
    private NavPoint navPoint;
    private int pageIndex;
    private int heightIndex;
    private int total;
    private int totalHeight;

    public EpubTocItem(int depth, NavPoint navPoint) {
        this.depth = depth;
        this.navPoint = navPoint;
    }

    @Override
    public String getId() {
        return navPoint.getId();
    }

    @Override
    public String getLabel() {
        return navPoint.getLabel();
    }

    @Override
    public String getContent() {
        return navPoint.getContent();
    }

    @Override
    public int getDepth() {
        return depth;
    }

    /**
     * The entry's page in the whole book.
     */
    @Override
    public int getPage() {
        return total;
    }

    public String getNavLabel() {
        return navPoint.getLabel();
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setHeightIndex(int heightIndex) {
        this.heightIndex = heightIndex;
    }

    /**
     * Adds the page count of the contents before this entry's content to its page inside the
     * content. Always counted from pageIndex, so applying the cache again gives the same total.
     */
    public void addTotal(int total) {
        this.total = pageIndex + total;
    }

    /**
     * Adds the height of the contents before this entry's content to its point inside the content.
     */
    public void addTotalHeight(int totalHeight) {
        this.totalHeight = heightIndex + totalHeight;
    }

    public int getTotal() {
        return total;
    }

    public int getTotalHeight() {
        return totalHeight;
    }
}
