/*
 * Callback pair that BitmapUtil.loadBitmaps uses to report a whole set of url loads as one result.
 */
package com.lanvotec.util.bitmap;

import android.graphics.Bitmap;

/**
 * Result of BitmapUtil.loadBitmaps: onLoaded once every url has its bitmap, in the order of the
 * urls, or onFailed once if any of them fails. Runs on the main thread.
 */
public interface BitmapLoadListener {

    void onLoaded(String[] urls, Bitmap[] bitmaps);

    void onFailed(String[] urls);
}
