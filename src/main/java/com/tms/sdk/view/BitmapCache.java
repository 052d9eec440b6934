/*
 * Gives Volley's ImageLoader an in-memory bitmap store keyed by the URL string it passes in, with
 * least-recently-used entries evicted first.
 */
package com.tms.sdk.view;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/** In-memory image cache for Volley's ImageLoader, bounded by bitmap bytes (4 MB). */
public class BitmapCache implements ImageLoader.ImageCache {
    /**
     * The limit, 4 * 1024 * 1024 = 4,194,304, is counted in bytes through sizeOf; a 1000x1000
     * ARGB_8888 bitmap is 4,000,000 bytes and nearly fills it alone.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    @Override
    public Bitmap getBitmap(String url) {
        return cache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }
}
