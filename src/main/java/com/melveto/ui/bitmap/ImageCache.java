package com.melveto.ui.bitmap;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Memory cache of decoded images, keyed by the image's file path. Its size is counted in
 * kilobytes. One cache per name is kept in a retained fragment, so it outlives a configuration
 * change of the activity and the next ImageFetcher finds the images already decoded.
 */
public class ImageCache {

    private static final String TAG = "ImageCache";

    /**
     * Used when no percent is set: 4 MB.
     */
    private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 4;

    private LruCache<String, Bitmap> memoryCache;

    /**
     * Settings of a cache: its name and its size.
     */
    public static class ImageCacheParams {
        public String uniqueName;
        /**
         * Size of the memory cache in kilobytes.
         */
        public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;

        /**
         * The app's memory class in megabytes.
         */
        private int memoryClass;

        public ImageCacheParams(Context context, String uniqueName) {
            this.uniqueName = uniqueName;
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            memoryClass = activityManager.getMemoryClass();
        }

        /**
         * Sizes the memory cache as a share of the app's memory class. For example 0.25f with a
         * memory class of 64 MB gives 16 MB (16384 KB).
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * memoryClass * 1024);
        }
    }

    private ImageCache(ImageCacheParams cacheParams) {
        memoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Kilobytes, at least 1 so that every entry counts.
                int size = bitmap.getByteCount() / 1024;
                return size == 0 ? 1 : size;
            }
        };
    }

    /**
     * The cache of that name kept by fragmentManager, made and kept there on first use.
     */
    public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams cacheParams) {
        String tag = TAG + ":" + cacheParams.uniqueName;
        RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(tag);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            // Allowing state loss: this runs while the caller's own fragment is being created.
            fragmentManager.beginTransaction().add(retainFragment, tag).commitAllowingStateLoss();
        }

        ImageCache imageCache = retainFragment.getImageCache();
        if (imageCache == null) {
            imageCache = new ImageCache(cacheParams);
            retainFragment.setImageCache(imageCache);
        }
        return imageCache;
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        memoryCache.put(key, bitmap);
    }

    /**
     * The cached image of key, or null when it is not in memory.
     */
    public Bitmap getBitmapFromMemCache(String key) {
        if (key == null) {
            return null;
        }
        return memoryCache.get(key);
    }

    /**
     * A fragment without a view that survives configuration changes and holds the cache.
     */
    public static class RetainFragment extends Fragment {
        private ImageCache imageCache;

        public RetainFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        public ImageCache getImageCache() {
            return imageCache;
        }

        public void setImageCache(ImageCache imageCache) {
            this.imageCache = imageCache;
        }
    }
}
