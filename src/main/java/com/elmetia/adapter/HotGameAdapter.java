/*
 * Binds one game entry in a list to a single image view that shows the game's icon. The
 * constructor builds an image binder over the shared thumbnail cache. That binder rounds the
 * corners of each loaded bitmap before display and shows a default app icon as its placeholder.
 * bindData then asks the binder for a thumbnail URL sized ImageConfig.iconSize on both sides,
 * passing along whether the list is flinging.
 */
package com.elmetia.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.lanvotec.util.bitmap.BitmapLoader;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.Game;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;

/**
 * Adapter for hot game list.
 */
public class HotGameAdapter extends ListItem {

    public HotGameAdapter(Game model) {
        layoutId = R.layout.lanvotec_hot_item_game_layout;
        this.data = model;
        AppContext.getContext();
        BitmapLoader bLoader = BitmapCacheManager.getInstance().getThumbnailCache();
        // The anonymous subclass makes every bitmap this binder delivers pass through
        // roundCorners, with 7 as its argument, before the base class puts it on the view.
        this.imageBinder = new ImageBinder(this, bLoader) {

            @Override
            protected void showBitmap(View imageView, Bitmap bitmap, String uri) {
                super.showBitmap(imageView, BitmapUtil.roundCorners(bitmap, 7), uri);
            }

        };
        imageBinder.setPlaceholderResId(R.drawable.lanvotec_default_icon_app);
    }

    @Override
    protected void bindData(Object viewHolder, boolean fling) {
        Game game = (Game) data;
        HotGameHolder hotPlayerHolder = (HotGameHolder) viewHolder;
        if (data != null && hotPlayerHolder != null) {
            // A null or empty icon URL skips the image request entirely.
            if (game.iconUrl != null && !"".equals(game.iconUrl)) {

                // The binder gets the negation of fling, so it receives false while the list is
                // flinging.
                imageBinder.displayImage(Tools.getThumbnailUrl(game.iconUrl, ImageConfig.iconSize, ImageConfig.iconSize), hotPlayerHolder.playerImageView,!fling);
            }
        }
    }

    @Override
    protected Object createViewHolder(View convertView) {
        return createHolder(convertView);
    }

    /**
     * Create the holder for the hot game item in the list.
     */
    protected HotGameHolder createHolder(View convertView) {
        HotGameHolder holder = new HotGameHolder();
        holder.playerImageView = (ImageView) convertView.findViewById(R.id.lanvotec_hot_item_player_iv);
        return holder;
    }

    /**
     * The holder of <code>Game</code> item.
     */
    static class HotGameHolder {
        ImageView playerImageView;
    }

}
