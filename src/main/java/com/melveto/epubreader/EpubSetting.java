package com.melveto.epubreader;

/**
 * Layout settings of an EpubDocument. newHandle hands this object to native code, which reads the
 * fields by name: keep the names.
 */
public class EpubSetting {
    public String familyName;
    public String fontSize;
    public String lineHeight;
    public boolean useCssFontFamily;
    public boolean useCssFontStyle;
    /**
     * 0 one page, 1 two pages, 2 scroll
     */
    public int pageView;
    public int width;
    public int height;
    public int centerMargin;
    public int scrollMargin;
    public float density;

    public boolean isOnePageView() {
        return pageView == 0;
    }

    public boolean isTwoPageView() {
        return pageView == 1;
    }

    public boolean isScrollView() {
        return pageView == 2;
    }

    /**
     * Height of one view; in scroll view one page is this high.
     */
    public int viewHeight() {
        return height;
    }
}
