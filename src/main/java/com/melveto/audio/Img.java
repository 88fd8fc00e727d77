package com.melveto.audio;

import java.util.ArrayList;

/**
 * The audio book's timeline of images shown during playback, in time order.
 */
public class Img {
    private ArrayList<Image> list = new ArrayList<Image>();

    public ArrayList<Image> getList() {
        return list;
    }
}
