package com.melveto.audio;

import java.util.ArrayList;

/**
 * The audio book's timeline of subtitles shown during playback, in time order.
 */
public class Subtitle {
    private ArrayList<SubtitleItem> list = new ArrayList<SubtitleItem>();

    public ArrayList<SubtitleItem> getList() {
        return list;
    }
}
