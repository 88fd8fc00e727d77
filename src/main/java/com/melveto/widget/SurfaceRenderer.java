/*
 * Draws onto a Canvas and exposes a native handle as a long.
 */
package com.melveto.widget;

import android.graphics.Canvas;

public interface SurfaceRenderer {
    /**
     * 将界面绘制到canvas上
     */
    void draw(Canvas canvas);

    /**
     * 返回原生句柄
     */
    long nativeHandle();
}
