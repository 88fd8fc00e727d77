/*
 * Holds fixed tuning values for the book viewer: drag ratios, magnifier size and frame,
 * text-selector touch offsets, memo and scrap length limits, scrap scroll range and highlight
 * colours. All are static final values read across the viewer.
 */
package com.melveto.bookplayer;

import android.graphics.Color;

public class ViewerEnvironment {
    public static final int LONG_DRAG_RATIO = 8;
    public static final int SHORT_DRAG_RATIO = 3;
    public static final float MAGNIFIER_SCALE = 2.f;
    public static final int MAGNIFIER_FRAME_BORDER_WIDTH = 2;
    public static final int MAGNIFIER_FRAME_BORDER_CORNER_ROUND = 10;
    public static final int CONTINUE_SCRAP_CHARACTER_MAX = 1000;
    public static final int MEMO_CHARACTER_MAX = 1000;
    public static final int TEXT_SELECTOR_TOUCH_CORRECT_VALUE = 20;
    public static final int TEXT_SELECTOR_TARGET_CORRECT_VALUE = 10;
    public static final int TEXT_SELECTOR_BAR_WIDTH = 2;
    public static final int VIEWER_ADD_INFO_HEIGHT = 28;
    public static final int SCRAP_MENU_MARGIN = 10;
    public static final float MAGNIFIER_FRAME_MARGIN_RATIO_FOR_FINGER = 0.05f; // 5%
    /**
     * These width and height ratios are fractions; for example, 0.6 and 0.08 of a 1000-pixel
     * dimension give 600 and 80 pixels.
     */
    public static final float MAGNIFIER_FRAME_RATIO_WIDTH = 0.6f;
    public static final float MAGNIFIER_FRAME_RATIO_HEIGHT = 0.08f;

    public static final int CONTINUE_SCRAP_DISTANCE_SCROLL_MODE = 20;
    public static final float CONTINUE_SCRAP_SCREEN_RANGE_TOP = 0.1f; //10%
    public static final float CONTINUE_SCRAP_SCREEN_RANGE_BOTTOM = 0.9f; //90%

    /**
     * Colours are packed ARGB ints, with the alpha as the first argument; 71 and 101 out of 255
     * give the opacity noted beside each.
     */
    public static final int HIGHLIGHT_COLOR_YELLOW = Color.argb(71, 255, 255, 0); // 28%
    public static final int HIGHLIGHT_COLOR_RED = Color.argb(71, 238, 28, 36); // 28%
    public static final int HIGHLIGHT_COLOR_GREEN = Color.argb(101, 124, 197, 118); // 40%
    public static final int HIGHLIGHT_COLOR_BLUE = Color.argb(101, 0, 114, 188); // 40%
    public static final int HIGHLIGHT_COLOR_UNDERLINE = Color.argb(101, 102, 45, 145); // 40%
    public static final int HIGHLIGHT_COLOR_ORANGE = Color.argb(71, 255, 135, 11); // 28%

    /**
     * Packed as 0xAARRGGBB: alpha 0x66 is 102 of 255, about 40% opacity.
     */
    public static final int SEARCH_RECT_COLOR_PDF = 0x66FF6600;
}
