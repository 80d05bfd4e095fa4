/*
 * Loads small images from URLs into ImageViews through an in-memory LRU cache that also serves
 * other code by key. DisplayImage records which key each view now wants and shows a cache hit at
 * once; on a miss it queues a PhotosLoader on a five-thread pool. The loader downloads and scales
 * the image, caches it, and posts a BitmapDisplayer to the main thread. Both stages compare the
 * view's current key in mImageViews with their own, so results for a view that has since been
 * rebound are dropped.
 */
package ru.pelnetia.vknotification.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.vk.sdk.api.httpClient.VKHttpOperation;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.HttpGet;

public class ImageLoader {

    private Context mContext;
    private final float mDensity;
    /**
     * Weak keys let views be garbage collected. Each value is the last key requested for that
     * view, and imageViewReused compares against it to drop stale results.
     */
    private Map<ImageView, String> mImageViews
            = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * Bound to the main looper, whichever thread makes the first getInstance call.
     */
    private Handler mMainUIThread = new Handler(Looper.getMainLooper());
    private ExecutorService mExecutorService;
    /**
     * Keyed by the caller's key rather than the URL. getBitmapFromCache and
     * getDrawableFromCacheWithResize read the same entries.
     */
    private LruCache<String, BitmapDrawable> mMemoryCache;
    private BitmapDrawable mDefaultIcon = null;

    private static ImageLoader mInstance;

    public static ImageLoader getInstance(Context context) {
        if (mInstance == null)
            mInstance = new ImageLoader(context);
        return mInstance;
    }

    public ImageLoader(Context context){
        mContext = context;

        // Use 1/8th of the available memory for this memory cache.
        mMemoryCache = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable bitmap) {
                // The cache size will be measured in kilobytes rather than number
                // of items.
                return bitmap != null && bitmap.getBitmap() != null && !bitmap.getBitmap().isRecycled() ? bitmap.getBitmap().getRowBytes() * bitmap.getBitmap().getHeight() / 1024 : 1;
            }
        };

        mDensity = context.getResources().getDisplayMetrics().density;

        // At most five downloads run at once; further submissions wait in the executor's queue.
        mExecutorService = Executors.newFixedThreadPool(5);
    }

    public void DisplayImage(String key, String url, ImageView imageView) {
        // The key is recorded before the cache lookup, so any earlier pending load for this view
        // now sees a different key and is discarded.
        mImageViews.put(imageView, key);

        BitmapDrawable bitmap = mMemoryCache.get(key);

        if (bitmap != null) {
            imageView.setImageDrawable(bitmap);
        } else {
            PhotoToLoad p = new PhotoToLoad(key, url, imageView);
            // On a miss the download is queued and the view is given mDefaultIcon until a
            // BitmapDisplayer replaces it.
            mExecutorService.submit(new PhotosLoader(p));

            imageView.setImageDrawable(mDefaultIcon);
        }
    }

    public Drawable getDrawableFromCacheWithResize(String key, int newSize) {
        BitmapDrawable bitmap = mMemoryCache.get(key);
        if (bitmap != null) {
            // newSize is in dp and the result is square: 40 at density 2 gives 80x80 px. A new
            // drawable is built on each call and the cached entry stays unscaled.
            bitmap = new BitmapDrawable(mContext.getResources(), Bitmap.createScaledBitmap(bitmap.getBitmap(), (int) (newSize * mDensity), (int) (newSize * mDensity), true));
        } else {
            bitmap = mDefaultIcon;
        }
        return bitmap;
    }

    /**
     * Runs on a pool thread and reads the response bytes right after start().
     */
    private BitmapDrawable loadImage(String url){
        // try to download bitmap from url
        VKHttpOperation imageOperation = new VKHttpOperation(new HttpGet(url));
        imageOperation.start();
        byte[] responseData = imageOperation.getResponseData();

        if(responseData != null && responseData.length > 0) {
            // handle image
            Bitmap returnedImage = BitmapFactory.decodeByteArray(responseData, 0, responseData.length);

            if (returnedImage != null) {
                // Always scaled to a 64 dp square whatever the source aspect ratio; at density 1.5
                // that is 96x96 px.
                returnedImage = Bitmap.createScaledBitmap(returnedImage, (int) (64 * mDensity), (int) (64 * mDensity), true);
                return new BitmapDrawable(mContext.getResources(), returnedImage);
            }
        }
        // Returns null for an empty response or undecodable bytes; PhotosLoader then caches
        // nothing and leaves the view as it is.
        return null;
    }

    public Bitmap getBitmapFromCache(String key) {
        BitmapDrawable bitmap = mMemoryCache.get(key);
        if (bitmap != null) {
            return bitmap.getBitmap();
        } else {
            return null;
        }
    }

    private class PhotoToLoad{
        public String mKey;
        public String mUrl;
        public ImageView imageView;
        public PackageInfo packageInfo;

        public PhotoToLoad(String key, String url, ImageView imageView){
            mKey = key;
            mUrl = url;
            this.imageView=imageView;
        }
    }

    private class PhotosLoader implements Runnable {
        PhotoToLoad photoToLoad;
        private PhotosLoader(PhotoToLoad photoToLoad) {
            this.photoToLoad = photoToLoad;
        }

        @Override
        public void run() {
            try {
                // Skips the download entirely if the view has been rebound before this task
                // starts.
                if (imageViewReused(photoToLoad))
                    return;
                BitmapDrawable dr = loadImage(photoToLoad.mUrl);
                if (dr != null) {
                    // The image is cached even if the view is rebound afterwards, so a later
                    // request for the same key hits the cache.
                    mMemoryCache.put(photoToLoad.mKey, dr);

                    //Обновляем внешний вид вью. Ставим в имивью нужную дрв
                    if (imageViewReused(photoToLoad)) {
                        return;
                    }
                    // setImageDrawable must run on the main thread, so the display step is posted
                    // through mMainUIThread.
                    BitmapDisplayer bd = new BitmapDisplayer(dr, photoToLoad);
                    //Присовокупляем к ним наш дисплейер как бегущий код
                    //выполнители ему вызовут его.
                    mMainUIThread.post(bd);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    private boolean imageViewReused(PhotoToLoad photoToLoad) {
        String tag = mImageViews.get(photoToLoad.imageView);
        // A null tag means the view is no longer in the map, and a different tag means it now
        // wants another key; either way this load counts as stale.
        return tag == null || !tag.equals(photoToLoad.mKey);
    }

    //Used to display bitmap in the UI thread
    private class BitmapDisplayer implements Runnable {
        BitmapDrawable bitmap;
        PhotoToLoad photoToLoad;

        public BitmapDisplayer(BitmapDrawable b, PhotoToLoad p){
            bitmap = b;
            photoToLoad = p;
        }

        @Override
        public void run() {
            // Checks again on the main thread, because the view may be rebound between posting and
            // running.
            if (imageViewReused(photoToLoad))
                return;
            if(bitmap != null) {
                photoToLoad.imageView.setImageDrawable(bitmap);
            } else {
                photoToLoad.imageView.setImageDrawable(mDefaultIcon);
            }
        }
    }

    public void clearCache() {
        clearMemoryCache();
    }

    private void clearMemoryCache() {
        Map<String, BitmapDrawable> snapshot = mMemoryCache.snapshot();
        for (Iterator<BitmapDrawable> iterator = snapshot.values().iterator(); iterator.hasNext();) {
            final BitmapDrawable bd = iterator.next();
            if (bd != null) {
                // Clearing the callback detaches each cached drawable from the view it last drew
                // in before the cache drops it.
                bd.setCallback(null);
            }
        }
        mMemoryCache.evictAll();
    }

}
