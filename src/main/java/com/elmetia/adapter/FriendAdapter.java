/*
 * A list row for one friend (UserModel) showing the avatar, nickname and a gender icon. The avatar
 * is loaded through an ImageBinder on the shared thumbnail cache with a head placeholder. A tap on
 * the avatar reports action 1 and a tap elsewhere on the row reports action 2, both with the
 * UserModel.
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

public class FriendAdapter extends ListItem {

    static class FriendViewHolder {
        ImageView avatar;
        ImageView genderImage;
        TextView nickname;
        View root;
    }

    public FriendAdapter(ActionListener actionListener, UserModel userModel) {
        layoutId = R.layout.lanvotec_adapter_item_chat_friend;
        setActionListener(actionListener);
        data = userModel;
        // Builds the binder only if none is present yet, so one is never replaced.
        if (imageBinder == null) {
            BitmapCacheManager.getInstance();
            BitmapLoader loader = BitmapCacheManager.getThumbnailCache();
            imageBinder = new ImageBinder(this, loader);
            imageBinder.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
        }
    }

    @Override
    protected void bindData(Object holder, boolean fling) {
        FriendViewHolder viewHolder = (FriendViewHolder) holder;
        // Casting a null data reference is harmless; the guard below returns before it is used.
        UserModel userModel = (UserModel) data;
        if (data == null || holder == null) {
            return;
        }
        PageUtils.loadImage(userModel.headUrl, imageBinder, viewHolder.avatar, fling);
        viewHolder.nickname.setText(userModel.nickname);
        // Gender 2 shows the female icon and 1 the male icon; any other value sets resource 0,
        // which clears the icon.
        if (userModel.gender == 2) {
            viewHolder.genderImage.setImageResource(R.drawable.lanvotec_female);
        } else if (userModel.gender == 1) {
            viewHolder.genderImage.setImageResource(R.drawable.lanvotec_male);
        } else {
            viewHolder.genderImage.setImageResource(0);
        }
    }

    @Override
    protected Object createViewHolder(View layout) {
        final FriendViewHolder holder = createHolder(layout);
        return holder;
    }

    @Override
    protected void bindListeners(Object holder) {
        final FriendViewHolder viewHolder = (FriendViewHolder) holder;
        // The avatar has its own listener, so tapping it reports 1 instead of the row's 2.
        viewHolder.avatar.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                FriendAdapter.this.notifyAction(1, data);
            }
        });
        viewHolder.root.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                FriendAdapter.this.notifyAction(2, data);
            }
        });
    }

    /**
     * The inflated root is kept as the row's click target; the other views are found by id.
     */
    protected FriendViewHolder createHolder(View layout) {
        FriendViewHolder holder = new FriendViewHolder();
        holder.avatar = (ImageView) layout.findViewById(R.id.kt_item_avatar);
        holder.genderImage = (ImageView) layout.findViewById(R.id.lanvotec_chat_friend_info_genderImage);
        holder.nickname = (TextView) layout.findViewById(R.id.lanvotec_chat_friend_info_nickname);
        holder.root = layout;
        return holder;
    }

}
