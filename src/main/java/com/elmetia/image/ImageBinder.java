/*
 * Shows bitmaps from a BitmapLoader either in one ImageView or in a list row. displayImage uses a
 * cached bitmap at once if there is one. Otherwise it shows a placeholder, tags the view with the
 * URL and, when lazy and no load is running, starts a load. The ImageHolder's listener handles the
 * loader's callbacks: it forwards them to an optional external listener, then draws the result
 * into the ImageView or asks the row's adapter to refresh. View tags for the URL, the download and
 * the placeholder carry state between displayImage calls and those callbacks. release cancels
 * recorded loads, drops every reference and sets destroyed, so later callbacks do nothing.
 */
package com.elmetia.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.lanvotec.util.bitmap.BitmapLoader;
import com.lanvotec.util.bitmap.ImageLoadListener;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.List;

public class ImageBinder {

    /**
     * Set only by the ImageView constructor; successful loads are drawn into it.
     */
    protected ImageView imageView;
    /**
     * Set only by the list-item constructor; a successful load refreshes this row through its
     * adapter instead of drawing directly.
     */
    private ListItem listItem;
    /**
     * Holds the loading flag and the single load listener handed to the loader for every request.
     */
    protected ImageHolder state;
    protected BitmapLoader loader;
    private View.OnTouchListener touchListener;
    private boolean touchFeedback;
    private ImageLoadListener listener;
    /**
     * Ids returned by loader.load, cancelled by resumePending.
     */
    private List<Long> pendingLoadIds;
    /**
     * Set by release; every load callback checks it first.
     */
    private boolean destroyed;
    /**
     * 0 means unset; getPlaceholderResId then fills in the default.
     */
    protected int placeholderResId;

    public ImageBinder(ImageView imageView, BitmapLoader loader) {
        this.imageView = imageView;
        this.loader = loader;
        // Both constructors create the holder and its listener, so displayImage can use them
        // straight away.
        initCallback();
    }

    public ImageBinder(ListItem item, BitmapLoader loader) {
        listItem = item;
        this.loader = loader;
        initCallback();
    }

    private void attachTouchListener(View view) {
        if (touchFeedback) {
            view.setOnTouchListener(getTouchListener());
        }
    }

    private void initCallback() {
        state = new ImageHolder();
        // One listener is created per binder and reused for every load it starts.
        state.setImage(new ImageLoadListener() {

            @Override
            public void onLoadStarted(String src) {
                if (!destroyed) {
                    if (listener != null) {
                        listener.onLoadStarted(src);
                    }
                    // While loading is true, displayImage starts no new load.
                    state.setLoading(true);
                }
            }

            @Override
            public void onLoadFinished(String src, Bitmap result) {
                if (!destroyed) {
                    if (listener != null) {
                        listener.onLoadFinished(src, result);
                    }
                    state.setLoading(false);
                    if (result != null) {
                        state.setShown(true);

                        // A list row is redrawn by its adapter; a single ImageView has any
                        // animation cleared, gets the bitmap, and loses its downloading tag.
                        if (listItem != null) {
                            if (listItem.getItemAdapter() != null) {
                                listItem.getItemAdapter().refreshItem(listItem.getPosition());
                            }
                        } else if (imageView != null) {
                            if (imageView.getAnimation() != null) {
                                imageView.setAnimation(null);
                            }
                            showBitmap(imageView, result, src);
                            imageView.setTag(R.id.kt_tag_downloadingimage, null);
                        }
                    } else {
                        // On a null result the URL tag is cleared, so the next displayImage for
                        // the same URL does not take the already-shown shortcut.
                        if (imageView != null) {
                            imageView.setTag(R.id.kt_tag, null);
                            imageView.setTag(R.id.kt_tag_downloadingimage, null);
                        }
                    }
                }
            }
        });

    }

    /**
     * Created on first use and shared. A press dims the drawable to alpha 128 and a release,
     * cancel or outside touch restores 255; it returns false so the view's other touch handling
     * still runs.
     */
    private View.OnTouchListener getTouchListener() {
        if (touchListener == null) {
            touchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    ImageView img = toImageView(view);
                    int action = motionEvent.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        img.getDrawable().setAlpha(128);
                        view.invalidate();
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                            || action == MotionEvent.ACTION_OUTSIDE) {
                        img.getDrawable().setAlpha(255);
                        view.invalidate();
                    }
                    return false;
                }
            };

        }

        return touchListener;
    }

    /**
     * Subclasses may override to use a different placeholder.
     */
    protected int getPlaceholderResId() {
        // The default small icon is chosen on first call unless setPlaceholderResId set another
        // value.
        if (placeholderResId == 0) {
            placeholderResId = R.drawable.lanvotec_default_icon_image_small;
        }
        return placeholderResId;
    }

    protected ImageView toImageView(View view) {
        return (ImageView) view;
    }

    public void setPlaceholderResId(int resId) {
        placeholderResId = resId;
    }

    protected void showBitmap(View imageView, Bitmap bitmap, String url) {
        ImageView target = (ImageView) imageView;
        if (getPlaceholderResId() > 0) {
        }
        // Clearing the placeholder tag marks the view as showing real content, which the same-URL
        // check in displayImage relies on.
        target.setImageBitmap(bitmap);
        imageView.setTag(R.id.kt_tag_placeholder, null);
    }

    protected void showPlaceholder(View imageView, String url) {
        ImageView target = (ImageView) imageView;
        // Only a positive resource id is shown; the true tag marks the view as showing a
        // placeholder.
        if (getPlaceholderResId() > 0) {
            Drawable drawable = AppContext.getContext().getResources().getDrawable(getPlaceholderResId());
            target.setImageDrawable(drawable);
            imageView.setTag(R.id.kt_tag_placeholder, true);
        }
    }

    protected void applyPlaceholder(View imgView, boolean cached) {
        if (!cached) {
            // show the placeholder if nothing is cached
            showPlaceholder(imgView, null);
        }
    }

    public void setListener(ImageLoadListener listener) {
        this.listener = listener;
    }


    /**
     * Returns true only when a cached bitmap was shown right away; it returns false when a load
     * was started, skipped, or the view already showed the image.
     */
    public boolean displayImage(BitmapLoader.LoadRequest request, View imgView, boolean lazy) {

        boolean result = false;
        String imgUrl = request.url;
        // The cache is looked up by the request's cacheKey, not by the raw URL.
        Bitmap bitmap = loader.getCachedBitmap(request.cacheKey());
        boolean hasBitmapCached = bitmap != null;
        attachTouchListener(imgView);
        if (bitmap != null) {
            showBitmap(imgView, bitmap, imgUrl);
            if (listener != null) {
                listener.onLoadFinished(imgUrl, bitmap);
            }
            result = true;
        } else {
            if (imgView != null && imgView instanceof ImageView) {
                ImageView image = (ImageView) imgView;

                Boolean isPlaceholder = (Boolean) imgView.getTag(R.id.kt_tag_placeholder);
                boolean tag = isPlaceholder != null && isPlaceholder;
                // Shortcut: the view is already tagged with this URL, is not showing a
                // placeholder, and holds a BitmapDrawable with a bitmap, so it is only invalidated
                // and no load starts.
                if (!tag && imgUrl.equals((String) imgView.getTag(R.id.kt_tag))) {
                    Drawable drawable = image.getDrawable();
                    if (drawable != null && drawable instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null) {
                        imgView.invalidate();
                        return result;
                    }
                }
                // The URL tag lets the next call for the same view detect that it already shows
                // this image.
                imgView.setTag(R.id.kt_tag, imgUrl);
            }
            applyPlaceholder(imgView, hasBitmapCached);
            // A running animation switches the placeholder to the loading drawable and restarts
            // it; the new resource id stays set for later calls.
            Animation animation = imgView.getAnimation();
            if (animation != null) {
                setPlaceholderResId(R.drawable.lanvotec_loading_w);
                animation.startNow();
            }

            if (!hasBitmapCached) {
                showPlaceholder(imgView, imgUrl);
            }

            // A load starts only when lazy is true and no load is running; a second call during a
            // load only shows the placeholder.
            if (lazy && state.isIdle()) {
                long id = loader.load(request, state.getImage());
                if (pendingLoadIds == null) {
                    pendingLoadIds = new ArrayList<>();
                }
                pendingLoadIds.add(id);
            }

        }
        return result;
    }

    /**
     * Width and height go into the request; the shorter overloads pass 0 for both, and
     * displayImage(url, view) loads lazily.
     */
    public boolean displayImage(String url, int width, int height, View imgView, boolean lazy) {
        BitmapLoader.LoadRequest param = new BitmapLoader.LoadRequest();
        param.url = url;
        param.width = width;
        param.height = height;
        return displayImage(param, imgView, lazy);
    }

    public boolean displayImage(String url, View imgView) {
        return displayImage(url, imgView, true);
    }

    public boolean displayImage(String url, View imgView, boolean lazy) {
        return displayImage(url, 0, 0, imgView, lazy);
    }

    /**
     * Cancels every recorded load id and marks the holder idle, so the next lazy displayImage may
     * start a load.
     */
    public void resumePending() {
        if (pendingLoadIds != null && loader != null) {
            for (long id : pendingLoadIds) {
                loader.cancel(id);
            }
        }
        if (state != null) {
            state.setLoading(false);
        }

    }

    /**
     * Loads are cancelled first, while loader is still set; then references are dropped and
     * destroyed is set so late callbacks are ignored.
     */
    public void release() {
        resumePending();
        if (state != null) {
            state.clearImage();
            state = null;
        }
        loader = null;
        listener = null;
        listItem = null;
        touchListener = null;
        imageView = null;
        destroyed = true;
    }
}
