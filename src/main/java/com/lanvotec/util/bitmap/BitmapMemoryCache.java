/*
 * Holds bitmaps under string keys in one of two modes fixed by the constructor: a
 * kilobyte-weighted LruCache, or an access-ordered map trimmed by count. get and put branch on
 * which one exists.
 */
package com.lanvotec.util.bitmap;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.LinkedHashMap;

/**
 * Memory cache of bitmaps by key. With one argument it holds up to that many kilobytes of
 * bitmaps; with two it counts bitmaps: once more than max are held, the least recently used are
 * dropped until min are left.
 */
public class BitmapMemoryCache {

    private LruCache<String, Bitmap> sizedCache;
    private LinkedHashMap<String, Bitmap> countedCache;
    private int minCount;
    private int maxCount;

    public BitmapMemoryCache(int maxKb) {
        // The limit is kept at least 1 because LruCache rejects a non-positive max size.
        sizedCache = new LruCache<String, Bitmap>(Math.max(1, maxKb)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // A bitmap weighs its byte count in kilobytes, at least 1: a 100 by 100 ARGB_8888
                // bitmap has 40000 bytes and counts as 39.
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    public BitmapMemoryCache(int minCount, int maxCount) {
        this.minCount = minCount;
        this.maxCount = Math.max(1, maxCount);
        // Access order makes get move an entry to the end, so the first key is always the least
        // recently used.
        countedCache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true);
    }

    public Bitmap get(String key) {
        if (key == null) {
            return null;
        }
        if (sizedCache != null) {
            return sizedCache.get(key);
        }
        // Locked even for reads because an access-ordered get reorders the map.
        synchronized (countedCache) {
            return countedCache.get(key);
        }
    }

    public void put(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        if (sizedCache != null) {
            sizedCache.put(key, bitmap);
            return;
        }
        synchronized (countedCache) {
            countedCache.put(key, bitmap);
            if (countedCache.size() > maxCount) {
                // With min 5 and max 10, the 11th put trims the map to 5 entries. With min above
                // max it trims to max. It never empties the map, so the bitmap just added
                // survives.
                while (countedCache.size() > Math.min(minCount, maxCount) && countedCache.size() > 1) {
                    String eldest = countedCache.keySet().iterator().next();
                    countedCache.remove(eldest);
                }
            }
        }
    }
}
