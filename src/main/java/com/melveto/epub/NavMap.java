package com.melveto.epub;

import java.util.ArrayList;

/**
 * The book's table of contents (toc.ncx / nav) as a flat list of navigation points in reading
 * order, each with its depth.
 */
public class NavMap {
    private ArrayList<NavMapItem> datas = new ArrayList<NavMapItem>();

    public ArrayList<NavMapItem> getDatas() {
        return datas;
    }

    public void addNavMapItem(NavMapItem item) {
        datas.add(item);
    }
}
