package com.melveto.ui.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads image files (book covers) into ImageViews. A file is decoded on a worker thread, scaled
 * down by a power of two to no less than the fetcher's width and height, kept in the ImageCache
 * and then shown. An image already in the cache is shown at once. When a recycled ImageView is
 * given another path before its load ends, the older result is dropped.
 */
public class ImageFetcher {

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ImageFetcher");
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    });

    private int imageWidth;
    private int imageHeight;
    private ImageCache imageCache;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The path each ImageView is waiting for. Views are held weakly.
     */
    private final Map<ImageView, String> requests = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    private final Object pauseWorkLock = new Object();
    private boolean pauseWork = false;
    private volatile boolean exitTasksEarly = false;

    public ImageFetcher(Context context, int imageWidth, int imageHeight) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    /**
     * Uses the cache of cacheParams' name that fragmentManager keeps, making it on first use.
     */
    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        imageCache = ImageCache.getInstance(fragmentManager, cacheParams);
    }

    /**
     * Shows the image file at path in imageView. Call on the main thread.
     */
    public void loadImage(final String path, ImageView imageView) {
        if (path == null || imageView == null) {
            return;
        }

        ImageCache cache = imageCache;
        Bitmap cached = cache != null ? cache.getBitmapFromMemCache(path) : null;
        if (cached != null) {
            requests.remove(imageView);
            imageView.setImageBitmap(cached);
            return;
        }

        // The same path is already being loaded for this view.
        if (path.equals(requests.get(imageView))) {
            return;
        }
        requests.put(imageView, path);

        final WeakReference<ImageView> viewReference = new WeakReference<ImageView>(imageView);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (pauseWorkLock) {
                    while (pauseWork && !exitTasksEarly) {
                        try {
                            pauseWorkLock.wait();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }

                Bitmap bitmap = null;
                ImageView view = viewReference.get();
                boolean wanted = view != null && path.equals(requests.get(view));
                if (!exitTasksEarly && wanted) {
                    bitmap = decodeSampledBitmapFromFile(path, imageWidth, imageHeight);
                    ImageCache cache = imageCache;
                    if (bitmap != null && cache != null) {
                        cache.addBitmapToCache(path, bitmap);
                    }
                }

                final Bitmap result = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ImageView target = viewReference.get();
                        if (target == null || !path.equals(requests.get(target))) {
                            return;
                        }
                        requests.remove(target);
                        if (result != null && !exitTasksEarly) {
                            target.setImageBitmap(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * While true, loads wait before decoding, for example during a fling.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (pauseWorkLock) {
            this.pauseWork = pauseWork;
            if (!pauseWork) {
                pauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * While true, loads that have not started decoding end without decoding or showing anything,
     * for example while the screen is paused.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        this.exitTasksEarly = exitTasksEarly;
        synchronized (pauseWorkLock) {
            pauseWorkLock.notifyAll();
        }
    }

    /**
     * The cache lives only in memory, so there is nothing to write out.
     */
    public void flushCache() {
    }

    /**
     * Lets go of the cache. The cache itself stays with its retained fragment, for the next
     * fetcher of the same activity.
     */
    public void closeCache() {
        imageCache = null;
    }

    /**
     * Decodes the file with the largest power-of-two sample size that still leaves the image at
     * least reqWidth by reqHeight. A 1000x1400 cover asked at 195x270 is decoded at 1/4:
     * 250x350. Null when the file cannot be decoded.
     */
    private static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            while ((options.outWidth / (inSampleSize * 2)) >= reqWidth
                    && (options.outHeight / (inSampleSize * 2)) >= reqHeight) {
                inSampleSize *= 2;
            }
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
