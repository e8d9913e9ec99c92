package com.calteto.m638506fda;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps by URL, shared between threads. A null URL is allowed and finds nothing.
 */
public class MemoryCache {

    private final Map<String, Bitmap> cache = new HashMap<>();

    public synchronized Bitmap get(String url) {
        return cache.get(url);
    }

    public synchronized void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    public synchronized void clear() {
        cache.clear();
    }
}
