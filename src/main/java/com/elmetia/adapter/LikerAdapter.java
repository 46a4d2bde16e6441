/*
 * Renders one row in a list of users who liked something: nickname, time, avatar and a line
 * describing the liked content. bindData builds that line from UserModel.likeContent. It starts
 * with a localized prefix for a topic or a reply, then adds the title, the text, a bracketed image
 * or video marker, or a removed-content notice, in that order of preference. Unknown types hide
 * the line. Row taps send action 2 and avatar taps send action 1 to the action listener, each with
 * the user model. The row listener is created once and cached.
 */
package com.elmetia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapLoader;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkConfig;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTEmojiText;

public class LikerAdapter extends ListItem {
    private View.OnClickListener itemClickListener;
    private long userId;
    private boolean compact;

    public LikerAdapter(UserModel model, ActionListener actionListener, long userId, boolean compact) {
        this.layoutId = R.layout.lanvotec_adapter_item_liker;
        this.userId = userId;
        this.compact = compact;
        setActionListener(actionListener);
        this.data = model;
        BitmapLoader bLoader = BitmapCacheManager.getInstance().getThumbnailCache();
        this.imageBinder = new ImageBinder(this, bLoader);
        imageBinder.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
    }

    /**
     * Creates one throttled listener on first use and reuses it across rebinds. It reads data when
     * clicked, not when created.
     */
    private View.OnClickListener getItemClickListener() {
        if (itemClickListener == null) {
            itemClickListener = new ThrottledClickListener() {

                @Override
                public void onThrottledClick(View v) {
                    notifyAction(2, LikerAdapter.this.data);
                }
            };
        }
        return itemClickListener;
    }

    @Override
    protected void bindData(Object viewHolder, boolean fling) {
        LikerHolder holder = (LikerHolder) viewHolder;
        UserModel user = (UserModel) this.data;
        // A null model skips all binding, so a recycled row keeps the views it last had.
        if (this.data != null) {
            Context context = AppContext.getContext();
            holder.nicknameView.setText(user.nickname);

            StringBuilder str = new StringBuilder();
            // Made visible first because a recycled row may have been hidden earlier by an unknown
            // content type.
            holder.contentView.setVisibility(View.VISIBLE);
            // A null likeContent or an empty type falls to the last else. That branch shows the
            // removed-content notice with no prefix.
            if (user.likeContent != null && !TextUtils.isEmpty(user.likeContent.type)) {
                // For type "topic", likeContent.topic is dereferenced without a null check, so it
                // must be present.
                if (user.likeContent.type.equals("topic")) {
                    // Topic content
                    str.append(AppContext.getContext().getString(R.string.kt_original_topic));
                    // The title counts as empty when it is null, empty or only whitespace;
                    // otherwise its trimmed form is used.
                    if (TextUtils.isEmpty(user.likeContent.topic.title)
                            || TextUtils.isEmpty(user.likeContent.topic.title.trim())) {
                        if (TextUtils.isEmpty(user.likeContent.topic.content)) {
                            // With no title and no text, a URL or at least one image marks an
                            // image topic. Only if neither is present is styleData checked, and it
                            // gives a video marker only while the video flag is on. Example: no
                            // title, text, url or images, styleData set, video off: the removed
                            // notice is shown.
                            if (!TextUtils.isEmpty(user.likeContent.topic.url)
                                    || (user.likeContent.topic.images != null
                                    && user.likeContent.topic.images.size() > 0)) {
                                // topic is an image topic 
                                str.append(" [" + AppContext.getContext().getString(R.string.kt_tip_chattype_image) + "]");
                                holder.contentView.setImageText(str);
                            } else if (user.likeContent.topic.styleData != null && SdkConfig.FeatureFlags.isVideoEnabled()) {
                                // topic is a video topic 
                                
                                str.append(" [" + AppContext.getContext().getString(R.string.kt_video) + "]");
                                holder.contentView.setImageText(str);
                            } else {
                                // topic is removed
                                str.append(" " + AppContext.getContext().getString(R.string.kt_content_already_removed));
                                holder.contentView.setImageText(str);
                            }
                        } else {
                            // The body text is appended untrimmed, after one space.
                            str.append(" " + user.likeContent.topic.content);
                            holder.contentView.setImageText(str);
                        }
                    } else {
                        // topic is a normal topic
                        str.append(" " + user.likeContent.topic.title.trim());
                        holder.contentView.setImageText(str);
                    }
                } else if (user.likeContent.type.equals("reply")) {
                    // Reply content
                    str.append(AppContext.getContext().getString(R.string.kt_original_reply));
                    if (!TextUtils.isEmpty(user.likeContent.reply.content)) {
                        str.append(" " + user.likeContent.reply.content);
                        holder.contentView.setImageText(str);
                    } else if (user.likeContent.reply.images != null
                            && user.likeContent.reply.images.size() > 0) {
                        str.append(" [" + AppContext.getContext().getString(R.string.kt_tip_chattype_image) + "]");
                        holder.contentView.setImageText(str);
                    } else {
                        str.append(" " + AppContext.getContext().getString(R.string.kt_content_already_removed));
                        holder.contentView.setImageText(str);
                    }
                } else {
                    // Any other type hides the content line entirely.
                    holder.contentView.setVisibility(View.GONE);
                }
            } else {
                // removed topic
                holder.contentView.setImageText(AppContext.getContext().getString(R.string.kt_content_already_removed));
            }

            if (LoginManager.isLoggedIn()) {
            }

            // Concatenating with "" turns the formatTime result into a String.
            holder.timeView.setText("" + Tools.formatTime(context, user.lastLikeMillis));

            // The avatar loads through the thumbnail binder, which has the default head icon as
            // its placeholder. The fling flag is passed unchanged.
            PageUtils.loadImage(user.headUrl, imageBinder, holder.avatarView, fling);
        }
    }

    @Override
    protected Object createViewHolder(View convertView) {
        return createHolder(convertView);
    }

    @Override
    protected void bindListeners(Object viewHolder) {
        LikerHolder holder = (LikerHolder) viewHolder;
        holder.itemView.setOnClickListener(getItemClickListener());
        // Unlike the cached row listener, the avatar gets a new listener on each call.
        holder.avatarView.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                notifyAction(1, LikerAdapter.this.data);
            }
        });
    }

    protected LikerHolder createHolder(View convertView) {
        LikerHolder holder = new LikerHolder();
        holder.itemView = convertView;
        AppContext.getContext();
        holder.avatarView = (ImageView) convertView.findViewById(R.id.kt_item_avatar);
        holder.nicknameView = (TextView) convertView.findViewById(R.id.kt_item_nickname);
        holder.timeView = (TextView) convertView.findViewById(R.id.kt_item_time);
        holder.contentView = (KTEmojiText) convertView.findViewById(R.id.kt_item_content);
        return holder;
    }

    /**
     * The holder of <code>UserModel</code> item.
     */
    static class LikerHolder {
        View itemView;
        ImageView avatarView;
        TextView nicknameView;
        TextView timeView;
        KTEmojiText contentView;
    }
}
