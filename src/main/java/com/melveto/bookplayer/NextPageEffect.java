/*
 * Lists page-transition effects, each with a display label and an integer code. intOf maps a
 * stored code back to an effect, and any code other than 1 or 2, including unknown ones, yields
 * NONE.
 */
package com.melveto.bookplayer;

public enum NextPageEffect {
    NONE("효과없음", 0),
    SPLASH_APPEAR("서서히 나타남", 1),
    SLIDE("슬라이드", 2);

    private String name;
    private int code;

    private NextPageEffect(String name, int code) {
        this.name = name;
        this.code = code;
    }

    public String value() {
        return name;
    }

    public int getCode() {
        return code;
    }

    public static NextPageEffect intOf(int code) {
        switch (code) {
            case 1:
                return SPLASH_APPEAR;

            case 2:
                return SLIDE;

            default:
                return NONE;
        }

    }

}
