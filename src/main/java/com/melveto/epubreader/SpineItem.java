package com.melveto.epubreader;

import com.melveto.epub.ManifestItem;

/**
 * A content of the spine with what is known of its layout: page count, height and whether native
 * code has it loaded.
 */
public class SpineItem {
    private String href;
    private int pageCount;
    private int height;
    private boolean loaded;

    public SpineItem(ManifestItem item) {
        this.href = item.getHref();
    }

    public String getHref() {
        return href;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
