/*
 * Renders a pending friend request row: the requesting user's avatar and nickname, a fixed message
 * and an agree button. The FriendRequest is kept as data, and its nested user supplies the image
 * URL and the name. createViewHolder finds the views and forces the agree button visible, and
 * bindData fills them. bindListeners maps three gestures to action ids for the listener: 1 for
 * agree with the whole request, 3 for the avatar with just the user, and 4 for a long press on the
 * row with the whole request.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapLoader;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.FriendRequest;
import com.elmetia.sdk.R;

public class FriendRequestAdapter extends ListItem {

    public FriendRequestAdapter(FriendRequest friendRequest, ActionListener actionListener) {
        layoutId = R.layout.lanvotec_adapter_item_friend_request;
        setActionListener(actionListener);
        data = friendRequest;
        BitmapCacheManager.getInstance();
        BitmapLoader thumbnailCache = BitmapCacheManager.getThumbnailCache();
        imageBinder = new ImageBinder(this, thumbnailCache);
        imageBinder.setPlaceholderResId(com.elmetia.sdk.R.drawable.lanvotec_default_icon_head);
    }

    @Override
    protected void bindData(Object holder, boolean reuseCache) {

        FriendRequestViewHolder viewHolder = (FriendRequestViewHolder) holder;
        // Returns early when the request or the holder is missing. Past this point the request's
        // user must be non-null, because its fields are read directly.
        if (data == null || viewHolder == null) {
            return;
        }

        PageUtils.loadImage(((FriendRequest) data).user.headUrl, imageBinder, viewHolder.avatarView, reuseCache);
        viewHolder.titleView.setText(((FriendRequest) data).user.nickname);
        // The content line always shows the same string resource and nothing taken from the
        // request.
        viewHolder.contentView.setText(R.string.kt_friend_requst_placeholder);
        AppContext.getContext();

    }

    protected Object createHolder(View v) {
        return createViewHolder(v);
    }

    @Override
    protected void bindListeners(Object holder) {
        FriendRequestViewHolder viewHolder = (FriendRequestViewHolder) holder;
        viewHolder.agreeView.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                notifyAction(1, data);
            }
        });

        viewHolder.avatarView.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                // Unlike the agree and long-press actions, this action carries the nested user
                // instead of the request.
                notifyAction(3, ((FriendRequest) data).user);
            }
        });
        viewHolder.rootView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                notifyAction(4, data);
                // Returning false leaves the long click unconsumed, so the framework treats it as
                // not handled.
                return false;
            }
        });
    }

    protected FriendRequestViewHolder createViewHolder(View v) {
        FriendRequestViewHolder viewHolder = new FriendRequestViewHolder();
        viewHolder.avatarView = (ImageView) v.findViewById(R.id.kt_item_avatar);
        viewHolder.titleView = (TextView) v.findViewById(R.id.kt_item_title);
        viewHolder.contentView = (TextView) v.findViewById(R.id.lanvotec_leaderboard_friend_info_content);
        viewHolder.agreeView = (TextView) v.findViewById(R.id.lanvotec_friends_repuest_agree);
        // The agree button is made visible when the holder is built, so every row built here shows
        // it whatever the layout's default is.
        viewHolder.agreeView.setVisibility(View.VISIBLE);
        viewHolder.rootView = v;
        return viewHolder;
    }

    static class FriendRequestViewHolder {
        View rootView;
        ImageView avatarView;
        TextView titleView;
        TextView contentView;
        TextView agreeView;
    }
}
