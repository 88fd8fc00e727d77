/*
 * Ordered list of ManifestItem entries; getDatas returns the backing list itself, so changes made
 * through it affect the spine.
 */
package com.melveto.epub;

import java.util.ArrayList;

public class Spine {
    private ArrayList<ManifestItem> datas = new ArrayList<ManifestItem>();

    public ArrayList<ManifestItem> getDatas() {
        return datas;
    }

    public void addManifestItem(ManifestItem item) {
        datas.add(item);
    }
}
