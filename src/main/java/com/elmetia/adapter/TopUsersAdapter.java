/*
 * Renders one entry in a list of top users: the user's avatar and the number of likes received.
 * The avatar and the whole item share one throttled listener, created lazily, which sends action 1
 * with the user model to the action listener. Avatars load through an image binder over the
 * thumbnail cache, sized ImageConfig.avatarSize on both sides. A user with no head URL gets the
 * default head drawable instead. release clears the model and the binder before the base class's
 * release.
 */
package com.elmetia.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;

public class TopUsersAdapter extends ListItem {

    private View.OnClickListener clickListener;

    public TopUsersAdapter(ActionListener actionListener, UserModel model, int index) {
        this.layoutId = R.layout.lanvotec_users_top5_item_layout;
        setActionListener(actionListener);
        this.data = model;
        this.imageBinder = new ImageBinder(this,BitmapCacheManager.getThumbnailCache());
        imageBinder.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
    }

    /**
     * Created on first use and then reused, so both views and every rebind share one instance. It
     * reads data at click time.
     */
    private View.OnClickListener getClickListener() {
        if (clickListener == null) {
            clickListener = new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    notifyAction(1, data);
                }
            };
        }
        return clickListener;
    }

    @Override
    protected void bindData(Object viewHolder, boolean fling) {
        TopUsersHolder holder = (TopUsersHolder) viewHolder;
        UserModel model = (UserModel) this.data;
        if (this.data != null) {
            String city = model.city;
            if (city != null && "".equals(city)) {
            }
            // beLikedCount is shown as decimal text.
            holder.likeCountView.setText(String.valueOf(model.beLikedCount));

            // TextUtils.isEmpty treats null and "" alike. Both cases bypass the binder and set the
            // default drawable directly.
            if (!TextUtils.isEmpty(model.headUrl)) {

                imageBinder.displayImage(Tools.getThumbnailUrl(model.headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize), holder.headView, !fling);
            } else {
                //如果用户头像为空，显示默认头像
                holder.headView.setImageResource(R.drawable.lanvotec_default_icon_head);
            }

        }
    }

    @Override
    protected Object createViewHolder(View convertView) {
        return createHolder(convertView);
    }

    @Override
    protected void bindListeners(Object viewHolder) {
        TopUsersHolder holder = (TopUsersHolder) viewHolder;
        View.OnClickListener clickListener = getClickListener();
        holder.headView.setOnClickListener(clickListener);
        holder.itemView.setOnClickListener(clickListener);
    }

    protected TopUsersHolder createHolder(View convertView) {
        TopUsersHolder holder = new TopUsersHolder();
        holder.itemView = convertView;
        holder.headView = (ImageView) convertView.findViewById(R.id.lanvotec_users_head_id);
        holder.likeCountView = (TextView) convertView.findViewById(R.id.kt_like);
        return holder;
    }

    @Override
    public void release() {
        this.data = null;
        if (imageBinder != null) {
            imageBinder.release();
            imageBinder = null;
        }
        super.release();
    }

    /**
     * The holder of <code>UserModel</code> item.
     */
    static class TopUsersHolder {
        View itemView;
        ImageView headView;
        TextView likeCountView;
    }
}
