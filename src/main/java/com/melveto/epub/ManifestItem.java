package com.melveto.epub;

/**
 * An item of the OPF manifest as the spine lists it: its id, its href and its media type.
 */
public class ManifestItem {
    private String id;
    private String href;
    private String mediaType;

    public ManifestItem(String id, String href, String mediaType) {
        this.id = id;
        this.href = href;
        this.mediaType = mediaType;
    }

    public String getHref() {
        return href;
    }
}
