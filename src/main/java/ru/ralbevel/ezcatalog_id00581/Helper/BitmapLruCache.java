/*
 * Memory cache of Bitmaps keyed by URL, read and filled by Volley's ImageLoader through getBitmap
 * and putBitmap, evicting least recently used entries once their total size in kilobytes passes
 * the limit.
 */
package ru.ralbevel.ezcatalog_id00581.Helper;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapLruCache() {
        this(defaultSizeKb());
    }

    public BitmapLruCache(int sizeKb) {
        super(sizeKb);
    }

    /**
     * The limit is in kilobytes because sizeOf also reports kilobytes: a 256 MB heap gives 262144
     * KB and a cache of 32768 KB.
     */
    public static int defaultSizeKb() {
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Using 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        return cacheSize;
    }

    protected int sizeInKb(final String url, final Bitmap bitmap) {
        // Integer division rounds down, so a 10x10 ARGB_8888 bitmap of 400 bytes counts as 0 KB.
        int sizeInKb = bitmap.getRowBytes() * bitmap.getHeight() / 1024;

        return sizeInKb;
    }

    @Override
    protected int sizeOf(final String url, final Bitmap bitmap) {
        return sizeInKb(url, bitmap);
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

}
