package com.melveto.bookplayer;

import java.io.File;

/**
 * A font offered to the reader: the name shown in the list and the path of its file.
 */
public class Font {
    private String fontName;
    private String path;

    public Font(String fontName, String path) {
        this.fontName = fontName;
        this.path = path;
    }

    public String getFontName() {
        return fontName;
    }

    public String getPath() {
        return path;
    }

    /**
     * The file's own name (e.g. NanumGothic.ttf), by which settings and the renderer name a font.
     */
    public String getFileName() {
        return new File(path).getName();
    }
}
