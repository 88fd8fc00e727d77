package com.melveto.audio;

import java.util.ArrayList;

/**
 * The audio book's timeline of vibration segments during playback, in time order.
 */
public class Vib {
    private ArrayList<Vibration> list = new ArrayList<Vibration>();

    public ArrayList<Vibration> getList() {
        return list;
    }
}
