/*
 * A list row that shows one image thumbnail in a square cell, optionally with a check mark for
 * multi-selection. The constructor stores the row's ImageData and builds an ImageBinder on the
 * shared thumbnail cache with an album placeholder. bindData sizes the cell from the screen body
 * width, then picks one of three paths: a default icon when there is no path, a plain thumbnail,
 * or a checkable thumbnail whose look follows the selected flag. That flag is only changed through
 * onAction, and taps are reported back to the listener as action 0 (thumbnail) or 1 (check mark)
 * with the row's data.
 */
package com.elmetia.adapter;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvotec.util.bitmap.BitmapLoader;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ScreenLayout;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.ImageData;
import com.elmetia.sdk.R;

public class AlbumAdapter extends ListItem {

    static class AlbumViewHolder {
        View root;
        ImageView thumbnail;
        ImageView checkBox;
    }

    private boolean selected;
    private boolean showCheck;

    public AlbumAdapter(ActionListener actionListener, ImageData data, boolean showCheck) {
        layoutId = R.layout.lanvotec_adapter_item_album;
        setActionListener(actionListener);
        this.showCheck = showCheck;
        this.data = data;
        BitmapCacheManager.getInstance();
        BitmapLoader loader = BitmapCacheManager.getThumbnailCache();
        imageBinder = new ImageBinder(this, loader);
        imageBinder.setPlaceholderResId(R.drawable.lanvotec_default_icon_album);
    }

    // A non-null matrix shifts the RGB channels by a constant offset; null clears the filter
    private void applyColorFilter(ImageView imageView, ColorMatrix array) {
        Drawable drawable = imageView.getDrawable();
        if (array == null) {
            drawable.setColorFilter(null);
        } else {
            // The offset works out to 255 * (-0.5 * 1.3888888 + 0.5), about -49.6, so each RGB
            // channel is lowered by roughly 50 while alpha is kept.
            float scale = 1.3888888f;
            float offset = 255 * (-.5f * scale + 0.5f);
            array.set(new float[] {
                    1, 0, 0, 0, offset,
                    0, 1, 0, 0, offset,
                    0, 0, 1, 0, offset,
                    0, 0, 0, 1, 0 });
            drawable.setColorFilter(new ColorMatrixColorFilter(array));
        }
        // Forces the drawable to redraw so the new or cleared filter shows at once.
        drawable.invalidateSelf();
    }

    /**
     * Only codes 2 (clear) and 3 (set) change the selection; other codes are ignored and not
     * passed to the superclass. The new state is drawn on the next bindData.
     */
    @Override
    public void onAction(int what, int arg1, Object obj) {
        switch (what) {
        case 2:
            selected = false;
            break;
        case 3:
            selected = true;
            break;
        }
    }

    @Override
    protected void bindData(Object holder, boolean fling) {
        final ImageData imagedate = (ImageData) data;
        AlbumViewHolder viewHolder = (AlbumViewHolder) holder;
        // Three cells per row in portrait and four in landscape; e.g. a 1080 px body gives 360 px
        // cells in portrait and 270 px in landscape.
        int rowCount = 3;
        if (AppContext.getContext().getResources()
            .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rowCount = 4;
        }
        ViewGroup.LayoutParams params = viewHolder.thumbnail.getLayoutParams();
        params.height = params.width = (int) ((ScreenLayout.bodyRect.width() / rowCount) + 0.5);

        // With no data or an empty path the row shows the default app icon and skips the selection
        // look entirely.
        if (data == null || TextUtils.isEmpty(imagedate.path)) {
            Bitmap bitmap = ((BitmapDrawable) AppContext.getContext().getResources()
                .getDrawable(R.drawable.lanvotec_default_icon_app)).getBitmap();
            if (showCheck) {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
            } else {
                viewHolder.checkBox.setVisibility(View.GONE);
            }
            viewHolder.thumbnail.setImageBitmap(bitmap);
            return;
        }
        // Without the check mark the thumbnail is loaded and any colour filter on it is left as
        // is.
        if (!showCheck) {
            viewHolder.checkBox.setVisibility(View.GONE);
            imageBinder.displayImage(imagedate.path, ImageConfig.defaultSize, ImageConfig.defaultSize,
                viewHolder.thumbnail, fling ? false : true);
            return;
        } else {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
        }

        imageBinder.displayImage(imagedate.path, ImageConfig.defaultSize, ImageConfig.defaultSize,
            viewHolder.thumbnail, fling ? false : true);
        // A selected row is darkened and its check mark put in the selected state; an unselected
        // row has the filter removed.
        if (selected) {
            applyColorFilter(viewHolder.thumbnail, new ColorMatrix());
        } else {
            applyColorFilter(viewHolder.thumbnail, null);
        }
        viewHolder.checkBox.setSelected(selected);
    }

    @Override
    protected Object createViewHolder(View layout) {
        final AlbumViewHolder holder = createHolder(layout);
        return holder;
    }

    @Override
    protected void bindListeners(Object holder) {
        final AlbumViewHolder viewHolder = (AlbumViewHolder) holder;
        viewHolder.thumbnail.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                AlbumAdapter.this.notifyAction(0, data);
            }
        });
        // The check mark listener is only attached when the row was built with showCheck.
        if (showCheck) {
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the check mark's look at once; the selected field stays unchanged
                    // until an onAction call arrives.
                    viewHolder.checkBox.setSelected(false);
                    AlbumAdapter.this.notifyAction(1, data);
                }

            });
        }
    }

    /**
     * Finds the thumbnail and check mark by id in the inflated row; both must exist in the layout
     * or binding will fail.
     */
    protected AlbumViewHolder createHolder(View layout) {
        AlbumViewHolder holder = new AlbumViewHolder();
        holder.root = layout;
        holder.thumbnail = (ImageView) layout.findViewById(R.id.lanvotec_imageview_thumbnail);
        holder.checkBox = (ImageView) layout.findViewById(R.id.lanvotec_album_check);
        return holder;
    }
}
