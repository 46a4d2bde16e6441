/*
 * Binds one user model to a list row that shows only a circular avatar. createViewHolder builds a
 * holder per inflated view. bindData then creates a single image binder for that holder's avatar
 * on its first call and reuses it after. It asks PageUtils to load the user's head URL, with a
 * default head image as the placeholder.
 */
package com.elmetia.adapter;

import android.view.View;

import com.elmetia.core.ListItem;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;
import com.elmetia.widget.KTCircleImageView;

public class ActiveUserAdapter extends ListItem {

    public ActiveUserAdapter(UserModel model) {
        data = model;
        layoutId = R.layout.lanvotec_hot_item_activeuser_layout;
    }

    @Override
    protected void bindData(Object holder, boolean restoring) {
        ActiveUserHolder h = (ActiveUserHolder) holder;

        // A null model or holder returns before anything is bound, so the avatar keeps whatever
        // image the view already had.
        if (data == null || h == null) {
            return;
        }

        // The binder lives in the inherited field and is built only once, so later binds reuse it
        // even if they receive a different holder.
        if (imageBinder == null) {
            imageBinder = new ImageBinder(h.avatar,
                    BitmapCacheManager.getInstance().getThumbnailCache());
            imageBinder.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
        }

        PageUtils.loadImage(((UserModel) data).headUrl, imageBinder, h.avatar, restoring);

    }

    @Override
    protected Object createViewHolder(View view) {
        return buildHolder(view);
    }

    protected ActiveUserHolder buildHolder(View view) {
        ActiveUserHolder h = new ActiveUserHolder();
        h.avatar = (KTCircleImageView) view.findViewById(R.id.lanvotec_hot_item_player_iv);
        // Touch feedback is switched on once when the holder is built, not on every bind.
        h.avatar.setTouchFeedbackEnabled(true);
        return h;
    }

    static class ActiveUserHolder {
        KTCircleImageView avatar;
    }

}
