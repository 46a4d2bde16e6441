/*
 * Renders one entry of a friends' activity feed: who acted, when, a label for the kind of action,
 * and the content involved. ActivityItem.type picks the layout. Type 1 shows a topic with its
 * images in the reply area, types 3 and 4 show the liked topic or reply as text, and type 2 shows
 * both the topic text and the reply with its images. The action label comes from a static table
 * that all instances share and that is filled on first use. A thumbnail binder loads the avatar
 * and a scaled binder at ScreenLayout.replyWidth loads reply images, and getImageLoaders hands
 * both to the base class. Avatar taps send action 0 with the actor, and row taps send action 1
 * with the topic.
 */
package com.elmetia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ScreenLayout;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.draft.ScaledImageLoader;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.ActivityItem;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTNoScrollGridView;
import com.elmetia.widget.NoClickStateImageView;

import java.util.List;

@SuppressLint("ResourceAsColor")
public class FriendsActionAdapter extends ListItem {
    /**
     * Created on the first getMenuClickListener call and reused for every later bind of this item;
     * release() clears it.
     */
    private View.OnClickListener menuClickListener;
    /**
     * Binder for the avatar, backed by the thumbnail cache.
     */
    private ImageBinder imageLoader;
    /**
     * Binder for the images in the reply area. It is a ScaledImageLoader built with no cache
     * argument and ScreenLayout.replyWidth.
     */
    private ImageBinder secondaryImageLoader;
    // Action labels keyed by activity type, built lazily
    private static SparseArray<String> actionTexts;
    /**
     * Holds the same listener that was passed to setActionListener, so that showContentWithImages
     * can hand it to the image grid. release() clears it.
     */
    ActionListener host;

    public FriendsActionAdapter(ActionListener actionListener, ActivityItem acItem) {
        layoutId = R.layout.lanvotec_adapter_item_friends_action;
        setActionListener(actionListener);
        host = actionListener;
        data = acItem;
        imageLoader = new ImageBinder(this, BitmapCacheManager.getThumbnailCache());
        imageLoader.setPlaceholderResId(com.elmetia.sdk.R.drawable.lanvotec_default_icon_head);
        secondaryImageLoader = new ScaledImageLoader(this, null,
                ScreenLayout.replyWidth);
        secondaryImageLoader.setPlaceholderResId(-1);
    }

    /**
     * The first call fills actionTexts from the given context, and every call then shows the label
     * for the given type. Only types 1 to 4 have entries. SparseArray.get returns null for any
     * other type, so the label is set to null and shows as empty.
     */
    private synchronized void showActionText(Context context, FriendsActionViewHolder viewHolder, int type) {
        if (actionTexts == null) {
            actionTexts = new SparseArray<String>(4);
            actionTexts.put(1, context.getString(R.string.kt_updates_created_topic));
            actionTexts.put(3, context.getString(R.string.kt_updates_liked_content));
            actionTexts.put(2, context.getString(R.string.kt_updates_replied_topic));
            actionTexts.put(4, context.getString(R.string.kt_updates_liked_reply));
        }
        viewHolder.creatorTypeView.setVisibility(View.VISIBLE);
        viewHolder.creatorTypeView.setText(actionTexts.get(type));
    }

    /**
     * Shows text in the main content view. When text is null or empty it shows a bracketed image
     * tip, "[" + tip + "]", so an item with only pictures still has a line.
     */
    private static void showContentText(Context context, FriendsActionViewHolder viewHolder, CharSequence text, String authorText) {
        StringBuilder sb = new StringBuilder();
        if (TextUtils.isEmpty(text)) {
            sb.append('[').append(context.getString(R.string.kt_tip_chattype_image)).append(']').toString();
        } else {
            sb.append(text);
        }
        viewHolder.contentView.setImageText(sb);
    }

    /**
     * Puts the text into the reply content view. PageUtils then lays out the images in either the
     * single image view or the grid at reply width, using secondaryImageLoader, and host is passed
     * on as the listener.
     */
    private void showContentWithImages(Context context, FriendsActionViewHolder viewHolder, CharSequence text, List<String> images, boolean reuseCache) {
        viewHolder.replyContentView.setImageText(text);
        PageUtils.showImageGrid(images, viewHolder.replyImageView, viewHolder.replyGridView, reuseCache, ScreenLayout.replyWidth, secondaryImageLoader
                , host);
    }

    /**
     * The first value applies to all three reply views and the second to the main content view.
     * For example, (VISIBLE, GONE) shows only the reply area.
     */
    private void setItemVisibilities(FriendsActionViewHolder viewHolder, int invisibility, int visibility) {
        viewHolder.replyContentView.setVisibility(invisibility);
        viewHolder.replyGridView.setVisibility(invisibility);
        viewHolder.replyImageView.setVisibility(invisibility);
        viewHolder.contentView.setVisibility(visibility);
    }

    /**
     * Builds at most one throttled listener per item until release() clears it. The listener reads
     * data at tap time, so it sends the topic of whatever ActivityItem the item then holds.
     */
    private View.OnClickListener getMenuClickListener() {
        if (menuClickListener == null) {
            menuClickListener = new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    notifyAction(1, ((ActivityItem) data).topic);
                }
            };
        }
        return menuClickListener;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    protected void bindData(Object holder, boolean reuseCache) {
        ActivityItem activityItem = (ActivityItem) data;
        FriendsActionViewHolder viewHolder = (FriendsActionViewHolder) holder;
        // Nothing is bound when the holder or the item is missing. Past this point getUser() must
        // be non-null, because its fields are read directly.
        if (viewHolder == null || activityItem == null) {
            return;
        }

        final Context context = AppContext.getContext();

        viewHolder.creatorNameView.setText(activityItem.getUser().nickname);
        // The name's maximum width is set again from a dimension resource on every bind.
        viewHolder.creatorNameView.setMaxWidth(AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.lanvotec_friends_action_item_name_maxwidth_small));
        PageUtils.loadImage(activityItem.getUser().headUrl, imageLoader, viewHolder.avatarView, reuseCache);
        // The stored time is treated as seconds and multiplied by 1000L in long arithmetic, so 90
        // becomes 90000 ms and large values cannot overflow int.
        viewHolder.createTimeView.setText(Tools.formatTime(context, activityItem.getTime() * 1000L));
        // The action label is set for every type before the per-type layout below.
        showActionText(context, viewHolder, activityItem.type);
        // Type 1 shows only the reply area. It uses the topic title when that has non-blank text
        // and the topic content otherwise, each with the topic's images.
        if (activityItem.type == 1) {
            setItemVisibilities(viewHolder, View.VISIBLE, View.GONE);
            if (activityItem.topic != null) {
                // A title counts only if it has characters other than spaces. A title of "  "
                // trims to empty, so getContent() is used instead.
                if (!TextUtils.isEmpty(activityItem.topic.title) && !TextUtils.isEmpty(activityItem.topic.title.trim())) {
                    showContentWithImages(context, viewHolder, activityItem.topic.title, activityItem.topic.images, reuseCache);
                } else {
                    showContentWithImages(context, viewHolder, activityItem.topic.getContent(), activityItem.topic.images, reuseCache);
                }
            } else {
                // A missing topic shows the removed-content string with no images.
                showContentWithImages(context, viewHolder, context.getString(R.string.kt_content_already_removed), null, reuseCache);
            }
        } else if (activityItem.type == 3) {
            setItemVisibilities(viewHolder, View.GONE, View.VISIBLE);
            if (activityItem.topic != null) {
                if (!TextUtils.isEmpty(activityItem.topic.title) && !TextUtils.isEmpty(activityItem.topic.title.trim())) {
                    viewHolder.contentView.setMaxLines(1);
                    showContentText(context, viewHolder, activityItem.topic.title, activityItem.topic.creator.nickname);
                } else {
                    viewHolder.contentView.setMaxLines(2);
                    showContentText(context, viewHolder, activityItem.topic.getContent(), activityItem.topic.creator.nickname);
                }
            } else {
                showContentText(context, viewHolder, context.getString(R.string.kt_content_already_removed), null);
            }
        } else if (activityItem.type == 4) {
            setItemVisibilities(viewHolder, View.GONE, View.VISIBLE);
            if (activityItem.reply != null) {
                showContentText(context, viewHolder, activityItem.reply.content, activityItem.reply.creator.nickname);
            } else {
                showContentText(context, viewHolder, context.getString(R.string.kt_content_already_removed), null);
            }
        } else if (activityItem.type == 2) {
            setItemVisibilities(viewHolder, View.VISIBLE, View.VISIBLE);
            if (activityItem.topic != null) {
                if (!TextUtils.isEmpty(activityItem.topic.title) && !TextUtils.isEmpty(activityItem.topic.title.trim())) {
                    viewHolder.contentView.setMaxLines(1);
                    showContentText(context, viewHolder, activityItem.topic.title, activityItem.topic.creator.nickname);
                } else {
                    viewHolder.contentView.setMaxLines(2);
                    showContentText(context, viewHolder, activityItem.topic.getContent(), activityItem.topic.creator.nickname);
                }
            } else {
                showContentText(context, viewHolder, context.getString(R.string.kt_content_already_removed), null);
            }

            if (activityItem.reply != null) {
                showContentWithImages(context, viewHolder, activityItem.reply.content, activityItem.reply.images, reuseCache);
            } else {
                showContentWithImages(context, viewHolder, context.getString(R.string.kt_content_already_removed), null, reuseCache);
            }
        }
    }

    protected Object createHolder(View v) {
        return createViewHolder(v);
    }

    @Override
    protected void bindListeners(Object holder) {
        FriendsActionViewHolder viewHolder = (FriendsActionViewHolder) holder;
        if (null != viewHolder) {
            viewHolder.avatarView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // Sends the item's actor, which is read separately from the getUser() value
                    // that supplies the displayed name and avatar.
                    UserModel actor = ((ActivityItem) data).actor;
                    notifyAction(0, actor);
                }
            });
            // The row reuses the single lazily built menu listener instead of getting a new one on
            // each bind.
            viewHolder.rootView.setOnClickListener(getMenuClickListener());
        }
    }

    /**
     * Finds the row's views and builds nine image views inside imageGroup. Each is a w by w square
     * with the gallery spacing as its margin on all sides and a small default image as background.
     * They are made once per holder, so rebinding a recycled row adds no more.
     */
    protected FriendsActionViewHolder createViewHolder(View v) {
        FriendsActionViewHolder viewHolder = new FriendsActionViewHolder();
        viewHolder.rootView = v;
        final Context context = AppContext.getContext();
        viewHolder.avatarView = (ImageView) v.findViewById(R.id.kt_item_avatar);
        viewHolder.creatorNameView = (TextView) v.findViewById(R.id.lanvotec_topic_item_creator_name);
        viewHolder.createTimeView = (TextView) v.findViewById(R.id.lanvotec_topic_item_create_time);
        viewHolder.contentView = (KTEmojiText) v.findViewById(R.id.lanvotec_topic_item_content);
        viewHolder.contentView.setMaxLines(2);
        viewHolder.imageGroup = (ViewGroup) v.findViewById(R.id.lanvotec_topic_item_image_group);
        viewHolder.replyImageView = (ImageView) v.findViewById(R.id.lanvotec_topic_item_reply_image);
        viewHolder.replyContentView = (KTEmojiText) v.findViewById(R.id.lanvotec_topic_item_reply_content);
        viewHolder.creatorTypeView = (TextView) v.findViewById(R.id.lanvotec_topic_item_creator_type);
        viewHolder.replyLayout = (RelativeLayout) v.findViewById(R.id.lanvotec_topic_item_reply_layout);
        viewHolder.replyGridView = (KTNoScrollGridView) v.findViewById(R.id.lanvotec_topic_item_reply_gridview);
        // w is the side of each thumbnail square, in pixels.
        final int w = context.getResources().getDimensionPixelSize(R.dimen.lanvotec_thumbnailimage_wh);
        viewHolder.imageViews = new ImageView[9];
        for (int i = 0; i < 9; ++i) {
            LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(w, w);
            NoClickStateImageView imageView = new NoClickStateImageView(context);
            imageView.setBackgroundResource(R.drawable.lanvotec_default_icon_image_small);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int value = context.getResources().getDimensionPixelSize(R.dimen.lanvotec_gallery_default_spacing);
            lParam.setMargins(value, value, value, value);
            imageView.setLayoutParams(lParam);
            viewHolder.imageGroup.addView(imageView);
            viewHolder.imageViews[i] = imageView;
        }
        return viewHolder;
    }

    @Override
    public void release() {
        // Drops this item's references to the menu listener and the host before the base release.
        // A later getMenuClickListener call would build a new listener.
        menuClickListener = null;
        host = null;
        super.release();
    }

    @Override
    protected ImageBinder[] getImageLoaders() {
        // Returns both binders so the base class can work with them.
        return new ImageBinder[]{imageLoader, secondaryImageLoader};
    }

    class FriendsActionViewHolder {
        View rootView;
        ImageView avatarView;
        TextView creatorNameView;
        TextView createTimeView;
        KTEmojiText contentView;
        ViewGroup imageGroup;
        ImageView[] imageViews;
        ImageView replyImageView;
        KTEmojiText replyContentView;
        TextView creatorTypeView;
        RelativeLayout replyLayout;
        KTNoScrollGridView replyGridView;
    }
}
