/*
 * Renders one square thumbnail cell in a grid whose column count comes from
 * CreateTopicImageController. An item with no path shows only its stored bitmap, stretched, and
 * has no delete button. An item with a path shows the delete button and also loads that path
 * through a thumbnail-cache binder, center-cropped. Taps are throttled and forwarded to the action
 * listener with the item's data: action 0 from the delete button and action 1 from the thumbnail
 * itself.
 */
package com.elmetia.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvotec.util.SysUtils;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ScreenLayout;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.topic.CreateTopicImageController;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.ImageData;
import com.elmetia.sdk.R;
import com.elmetia.widget.StateImageView;

public class ImageThumbnailAdapter extends ListItem {

    public ImageThumbnailAdapter(ActionListener actionListener, ImageData model) {
        layoutId = R.layout.lanvotec_add_image_thumbnail_item_layout;
        setActionListener(actionListener);
        this.data = model;
        this.imageBinder = new ImageBinder(this,BitmapCacheManager.getThumbnailCache());
    }

    @Override
    protected void bindData(Object viewHolder, boolean fling) {
        ImageThumbnailHolder holder = (ImageThumbnailHolder) viewHolder;
        ImageData data = (ImageData) this.data;

        ViewGroup.LayoutParams params = holder.thumbnailView.getLayoutParams();
        // The side length splits the body width, minus 24 dp, evenly between the columns, then
        // takes 5 px off; adding 0.5 before the int cast rounds to the nearest pixel. Example:
        // body width 1080 px, 24 dp = 72 px, 4 columns: (1080 - 72) / 4 = 252, then 252 + 0.5 - 5
        // = 247.5, which the cast turns into 247.
        params.width = params.height = (int) ((ScreenLayout.bodyRect.width() - SysUtils.dipToPx(AppContext.getContext(), 24)) / CreateTopicImageController.columnCount + 0.5 - 5.0);
        final Bitmap bm = data.bitmap;

        // The stored bitmap is set first, so it is what shows while a path-based image loads. For
        // a path-less item it is the only image shown.
        holder.thumbnailView.setImageBitmap(bm);
        // Both branches set the scale type and the delete visibility because holders are recycled
        // between items of either kind.
        if (TextUtils.isEmpty(data.path)) {
            holder.thumbnailView.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.deleteButton.setVisibility(View.GONE);
        } else {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Loads the local path at ImageConfig.thumbnailSize on both sides, passing the negated
            // fling flag.
            imageBinder.displayImage(data.path, ImageConfig.thumbnailSize, ImageConfig.thumbnailSize, holder.thumbnailView, !fling);
        }
    }

    @Override
    protected Object createViewHolder(View convertView) {
        return createHolder(convertView);
    }

    @Override
    protected void bindListeners(Object viewHolder) {
        ImageThumbnailHolder holder = (ImageThumbnailHolder) viewHolder;

        holder.deleteButton.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                // The listener reads data when clicked rather than when it was created.
                notifyAction(0, ImageThumbnailAdapter.this.data);
            }
        });

        holder.thumbnailView.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                notifyAction(1, ImageThumbnailAdapter.this.data);
            }
        });
    }

    protected ImageThumbnailHolder createHolder(View convertView) {
        ImageThumbnailHolder holder = new ImageThumbnailHolder();
        holder.itemView = convertView;
        holder.thumbnailView = (ImageView) convertView.findViewById(R.id.lanvotec_image_thumbnail);
        holder.deleteButton = (StateImageView) convertView.findViewById(R.id.lanvotec_image_thumbnail_delete);
        return holder;
    }

    static class ImageThumbnailHolder {
        View itemView;
        ImageView thumbnailView;
        StateImageView deleteButton;
    }
}
