/*
 * Renders a list row for one user, showing the avatar image and nickname. The constructor stores
 * the layout, the listener and the UserModel, and sets up an image binder over the shared
 * thumbnail cache with a default head placeholder. createHolder looks up the avatar and title
 * views once per inflated view. bindData then fills them from the stored user, and bindListeners
 * reports a tap on the whole row to the action listener as action 1 carrying the user.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapLoader;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;

public class FriendKtAdapter extends ListItem {

    public FriendKtAdapter(ActionListener actionListener, UserModel user) {
        layoutId = R.layout.lanvotec_adapter_item_friend_kt;
        setActionListener(actionListener);
        data = user;
        BitmapCacheManager.getInstance();
        BitmapLoader thumbnailCache = BitmapCacheManager.getThumbnailCache();
        imageBinder = new ImageBinder(this, thumbnailCache);
        imageBinder.setPlaceholderResId(com.elmetia.sdk.R.drawable.lanvotec_default_icon_head);
    }

    @Override
    protected void bindData(Object holder, boolean reuseCache) {
        FriendKtViewHolder viewHolder = (FriendKtViewHolder) holder;
        // Binding stops when there is no user or no holder, and the row's views keep whatever they
        // showed before.
        if (data == null || viewHolder == null) {
            return;
        }

        UserModel user = (UserModel) data;
        // The avatar is loaded through the thumbnail-backed binder, and reuseCache is passed on to
        // PageUtils unchanged.
        PageUtils.loadImage(user.headUrl, imageBinder, viewHolder.avatarView, reuseCache);
        viewHolder.titleView.setText(user.nickname);

    }

    protected Object createHolder(View v) {
        return createViewHolder(v);
    }

    @Override
    protected void bindListeners(Object holder) {
        FriendKtViewHolder viewHolder = (FriendKtViewHolder) holder;
        // Row taps go through ThrottledClickListener. Each accepted tap sends action id 1 with
        // data as it stands at tap time, not as it stood when the listener was attached.
        viewHolder.rootView.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                notifyAction(1, data);
            }

        });
    }

    protected FriendKtViewHolder createViewHolder(View v) {
        FriendKtViewHolder viewHolder = new FriendKtViewHolder();
        viewHolder.avatarView = (ImageView) v.findViewById(R.id.kt_item_avatar);
        viewHolder.titleView = (TextView) v.findViewById(R.id.kt_item_title);
        viewHolder.rootView = v;
        return viewHolder;
    }

    static class FriendKtViewHolder {
        View rootView;
        ImageView avatarView;
        TextView titleView;
    }
}
