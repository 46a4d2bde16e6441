/*
 * Listener base for image loads: onLoadStarted and onLoadFailed default to doing nothing, so a
 * subclass must write only onLoadFinished, the one call that ends every load.
 */
package com.lanvotec.util.bitmap;

import android.graphics.Bitmap;

/**
 * Callbacks of one BitmapLoader load, all run on the main thread. A load that fails calls
 * onLoadFailed and then onLoadFinished with a null bitmap, so onLoadFinished always ends a load.
 */
public abstract class ImageLoadListener {

    public void onLoadStarted(String url) {
    }

    public abstract void onLoadFinished(String url, Bitmap bitmap);

    public void onLoadFailed(String url) {
    }
}
