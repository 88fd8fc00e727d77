package com.melveto.shadows;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the host's wallpaper service (android.app.WallpaperManager), the home screen behind
 * WidgetConfigActivity's preview. Robolectric 4.18.1's own ShadowWallpaperManager names
 * android.app.wallpaper.WallpaperDescription, a class of SDK 36 that the SDK 35 runtime lacks, so
 * the first WallpaperManager call fails with NoClassDefFoundError; this shadow takes its place.
 * The wallpaper is a plain dark picture of the screen's size, as on a device whose wallpaper is a
 * single colour.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaperManagerSdk35 {

    @Implementation
    protected Drawable getDrawable() {
        android.util.DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        Bitmap wallpaper = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(Color.DKGRAY);
        return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), wallpaper);
    }
}
