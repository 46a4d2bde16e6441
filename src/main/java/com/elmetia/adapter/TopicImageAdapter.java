/*
 * Shows one image of a topic as a square thumbnail of a given pixel size and reports a tap as
 * action 50 carrying the image URL. bindData forces the image view to size by size on every bind.
 * It then asks the item's image binder to display a thumbnail URL built at the configured
 * thumbnail size.
 */
package com.elmetia.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.ImageData;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;

import java.util.ArrayList;

public class TopicImageAdapter extends ListItem {

    public TopicImageAdapter(ImageData data, int size, ImageData selectedItem, ArrayList<ImageData> items) {
        this.data = data;
        layoutId = R.layout.lanvotec_adapter_item_topic_imageadapter;

        this.size = size;
        this.selectedItem = selectedItem;
        this.items = items;

        imageBinder = new ImageBinder(this, BitmapCacheManager.getThumbnailCache());
    }

    private int size;

    private ImageData selectedItem;
    private ArrayList<ImageData> items;

    @Override
    protected void bindData(Object holder, boolean restoring) {
        TopicImageHolder h = (TopicImageHolder) holder;

        // Existing layout params are reused and only their width and height are changed, which
        // keeps whatever params subclass the parent set. A plain ViewGroup.LayoutParams is created
        // only when the view has none. setLayoutParams is still called so the new size is applied,
        // e.g. size 240 gives a 240 by 240 view.
        ViewGroup.LayoutParams params = h.image.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(size, size);
        } else {
            params.width = size;
            params.height = size;
        }

        h.image.setLayoutParams(params);

        String thumUrl = Tools.getThumbnailUrl(((ImageData) this.data).url, ImageConfig.thumbnailSize, ImageConfig.thumbnailSize);
        // restoring is passed negated, so a normal bind passes true and a restoring bind passes
        // false.
        imageBinder.displayImage(thumUrl, ImageConfig.thumbnailSize, ImageConfig.thumbnailSize, h.image, !restoring);

    }

    @Override
    protected Object createViewHolder(View view) {
        return buildHolder(view);
    }

    @Override
    protected void bindListeners(Object holder) {
        TopicImageHolder h = (TopicImageHolder) holder;
        h.image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap does nothing when no action listener is set.
                if (actionListener != null) {
                    notifyAction(50, ((ImageData) data).url);
                }
            }
        });
    }

    protected TopicImageHolder buildHolder(View view) {
        TopicImageHolder holder = new TopicImageHolder();
        holder.image = (ImageView) view.findViewById(R.id.lanvotec_adapter_item_sourceImageView);
        return holder;
    }

    class TopicImageHolder {
        ImageView image;
    }
}
