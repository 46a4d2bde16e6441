/*
 * Binds images into views and sizes each view to the bitmap's aspect ratio, capped in height by a
 * dimension resource and in width by an optional maximum. The pixel size of each URL's bitmap is
 * remembered in a static map, packed into one int, so a later placeholder for the same URL can be
 * sized before its bitmap arrives.
 */
package com.elmetia.draft;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapLoader;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.sdk.R;

import java.util.HashMap;
import java.util.Map;

public class ScaledImageLoader extends ImageBinder {
    /**
     * Shared by every instance; key is the URL, value is width << 16 | height. Example: 640 x 480
     * is stored as 41943520. Entries are only added or overwritten.
     */
    private static Map<String, Integer> sizeCache = new HashMap<String, Integer>();

    private int maxWidth;

    public ScaledImageLoader(ImageView imageView, BitmapLoader loader, int maxWidth) {
        super(imageView, loader);
        // A null loader falls back to the normal bitmap cache; both constructors do this.
        if (loader == null) {
            this.loader = BitmapCacheManager.getNormalCache();
        }
        this.maxWidth = maxWidth;
    }

    public ScaledImageLoader(ListItem listItem, BitmapLoader loader, int maxWidth) {
        super(listItem, loader);
        if (loader == null) {
            this.loader = BitmapCacheManager.getNormalCache();
        }
        this.maxWidth = maxWidth;
    }

    /** Sets the width cap; 0 or less lets the image take its own width. */
    public void setMaxSize(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    /**
     * Example at density 2 with a 400 x 300 bitmap: 800 x 600 px; with maxHeight 500 the view
     * becomes 500 high and 500*800/600 = 666 wide; with maxWidth 600 it becomes 600 wide and
     * 600*600/800 = 450 high. All steps use integer division.
     */
    private void applyImageSize(View view, int width, int height) {
        Context context = AppContext.getContext();
        view.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Bitmap pixel sizes are treated as dp here and converted to px.
        int scaledWidth = SysUtils.dipToPx(context, (float) width);
        int scaledHeight = SysUtils.dipToPx(context, (float) height);

        int maxHeight = context.getResources().getDimensionPixelSize(R.dimen.kt_topic_detail_image_height);
        int viewHeight = Math.min(maxHeight, scaledHeight);
        int viewWidth = viewHeight * scaledWidth / scaledHeight;
        if (maxWidth > 0 && viewWidth > maxWidth) {
            viewHeight = maxWidth * scaledHeight / scaledWidth;
            viewWidth = maxWidth;
        }
        params.width = viewWidth;
        params.height = viewHeight;
        view.setLayoutParams(params);
    }

    @Override
    protected void showBitmap(View imgView, Bitmap bitmap, String url) {
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            applyImageSize(imgView, width, height);
            // Stored only after a real bitmap is shown, so showPlaceholder can size the view for
            // this URL next time.
            sizeCache.put(url, width << 16 | height);
        } else {
            // Remove the cache tag in case of the placeholder image
            imgView.setTag(R.id.kt_tag, null);
        }
        super.showBitmap(imgView, bitmap, url);
    }

    @Override
    protected void showPlaceholder(View imgView, String url) {
        // For a non-null URL without a cached size, nothing is drawn at all; only a null URL
        // reaches the plain placeholder.
        if (url != null) {
            Integer sizes = sizeCache.get(url);
            if (sizes != null) {
                applyImageSize(imgView, (sizes >> 16) & 0xffff, sizes & 0xffff);
                // The placeholder resource id is 0 only during the super call and is left at -1
                // afterwards.
                setPlaceholderResId(0);
                super.showPlaceholder(imgView, url);
                setPlaceholderResId(-1);
            }
        } else {
            super.showPlaceholder(imgView, url);
        }
    }
}
