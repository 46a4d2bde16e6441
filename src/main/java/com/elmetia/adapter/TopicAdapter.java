/*
 * Renders one topic card in a list: author avatar and name, creation time or a locked tag, title
 * and body text, images or a video, an optional share-reward banner and an optional vote summary.
 * Three image binders split the work. imageLoader uses the thumbnail cache for the avatar and the
 * reward icon, the inherited imageBinder is a ScaledImageLoader at card width for topic images,
 * and secondaryImageLoader uses the normal cache and goes to the video view. bindData works
 * section by section from the Topic's flags and optional parts. For most sections it sets both the
 * shown and the hidden state, so a recycled row drops what an earlier topic showed. Avatar taps
 * send action 0 with the creator, and taps on the topic body send action 1 with the topic.
 */
package com.elmetia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.util.SysUtils;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemHelper;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkConfig.FeatureFlags;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ScreenLayout;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.draft.ScaledImageLoader;
import com.elmetia.topic.TopicActionHelper;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.Topic;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.tools.Tools;
import com.elmetia.video.ui.VideoPlayOptions;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTNoScrollGridView;
import com.elmetia.widget.TouchListener;

import java.util.Vector;

@SuppressLint("ResourceAsColor")
public class TopicAdapter extends ListItem {
    private ItemHelper helper = new ItemHelper();
    private View.OnClickListener menuClickListener;
    private ImageBinder imageLoader;
    private ImageBinder secondaryImageLoader;
    // Shared buffer for building the "[locked]" label
    private static StringBuffer lockedTextBuffer = new StringBuffer(64);
    private Vector<ViewTreeObserver.OnPreDrawListener> preDrawListeners;

    public TopicAdapter(ActionListener actionListener, Topic topic) {
        preDrawListeners = new Vector<ViewTreeObserver.OnPreDrawListener>();
        layoutId = R.layout.lanvotec_adapter_item_collections_topic;
        setActionListener(actionListener);
        this.data = topic;
        imageLoader = new ImageBinder(this, BitmapCacheManager.getThumbnailCache());
        imageLoader.setPlaceholderResId(com.elmetia.sdk.R.drawable.lanvotec_default_icon_head);
        // Topic images are scaled to ScreenLayout.cardWidth and stored in the normal cache.
        imageBinder = new ScaledImageLoader(this, BitmapCacheManager.getNormalCache(),
                ScreenLayout.cardWidth);
        imageBinder.setPlaceholderResId(-1);

        // Passed to the video view through VideoPlayOptions when a topic has styleData.
        secondaryImageLoader = new ImageBinder(this, BitmapCacheManager.getNormalCache());
    }

    /**
     * Lazily builds one shared listener. It reads data at tap time.
     */
    private View.OnClickListener getMenuClickListener() {
        if (menuClickListener == null) {
            menuClickListener = new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    notifyAction(1, TopicAdapter.this.data);
                }
            };
        }
        return menuClickListener;
    }

    @Override
    public View getView(View convertView, boolean reuseCache) {
        // dirty is set after the base call, so it is true on return whatever the base getView left
        // it as.
        View v = super.getView(convertView, reuseCache);
        dirty = true;
        return v;
    }

    @Override
    public void onAction(int actionId, int type, Object obj) {
    }

    @SuppressLint("ResourceAsColor")
    @Override
    protected void bindData(Object holder, boolean reuseCache) {
        Topic topic = (Topic) this.data;
        TopicViewHolder viewHolder = (TopicViewHolder) holder;
        // Returns when the topic or the holder is missing. Below this point topic.title must be
        // non-null, because trim() is called on it directly.
        if (this.data == null || viewHolder == null) {
            return;
        }

        final Context context = AppContext.getContext();

        // The menu icon is hidden on every bind.
        viewHolder.menuView.setVisibility(View.GONE);
        if (topic.locked == true) {
            // The shared buffer is emptied first. Without this, each locked topic would append
            // another bracketed tag to the previous label.
            lockedTextBuffer.delete(0, lockedTextBuffer.length());
            viewHolder.timeView.setText(lockedTextBuffer.append('[').append(context.getString(R.string.kt_locked)).append(']').toString());
        } else {
            // createTime is taken as seconds and multiplied by 1000L to give milliseconds as a
            // long.
            viewHolder.timeView.setText(String.valueOf(Tools.formatTime(context, topic.createTime * 1000L)));
        }

        // Highlighted topics get their text from TopicActionHelper. With a blank title such as "
        // ", the title view hides and the helper writes into the content view instead. Otherwise
        // the helper writes the title, and the body goes into the content view separately.
        if (topic.highlighted == true) {
            if (TextUtils.isEmpty(topic.title.trim())) {
                viewHolder.topicTitleView.setVisibility(View.GONE);
                viewHolder.contentView.setVisibility(View.VISIBLE);
                TopicActionHelper.setTopicImageText(viewHolder.contentView, topic, false);
            } else {
                viewHolder.topicTitleView.setVisibility(View.VISIBLE);
                TopicActionHelper.setTopicImageText(viewHolder.topicTitleView, topic, false);

                final CharSequence text = topic.getContent();
                if (TextUtils.isEmpty(text)) {
                    // The text is cleared as well as hidden, so a recycled view keeps no old body.
                    viewHolder.contentView.setText("");
                    viewHolder.contentView.setVisibility(View.GONE);
                } else {
                    viewHolder.contentView.setVisibility(View.VISIBLE);
                    viewHolder.contentView.setImageText(text);
                }
            }
        } else {
            // Plain topics show the trimmed title through setImageText and hide the title view
            // when the title is blank.
            if (TextUtils.isEmpty(topic.title.trim())) {
                viewHolder.topicTitleView.setText("");
                viewHolder.topicTitleView.setVisibility(View.GONE);
            } else {
                viewHolder.topicTitleView.setVisibility(View.VISIBLE);
                viewHolder.topicTitleView.setImageText(topic.title.trim());
            }

            final CharSequence text = topic.getContent();
            if (TextUtils.isEmpty(text)) {
                viewHolder.contentView.setText("");
                viewHolder.contentView.setVisibility(View.GONE);
            } else {
                viewHolder.contentView.setVisibility(View.VISIBLE);
                viewHolder.contentView.setImageText(text);
            }
        }
        // Admin tag, name and avatar are updated only when a creator is present. The admin tag is
        // bound into topicView.
        if (topic.creator != null) {
            TopicActionHelper.bindAdminTag(context, viewHolder.topicView, topic.creator, false);
            viewHolder.titleView.setText(topic.creator.nickname);
            PageUtils.loadImage(topic.creator.headUrl, imageLoader, viewHolder.avatarView, reuseCache);
        }

        // A topic with styleData is shown as a video. The single image and the grid are hidden,
        // the video container and the camera icon are shown, and the video is bound through
        // VideoPlayOptions with an aspect ratio of 1.67. noFade follows reuseCache.
        if (topic.styleData != null) {
            viewHolder.imageView.setVisibility(View.GONE);
            viewHolder.imageGridView.setVisibility(View.GONE);
            viewHolder.videoView.setVisibility(View.VISIBLE);
            viewHolder.cameraView.setVisibility(View.VISIBLE);
            VideoPlayOptions options = new VideoPlayOptions();
            options.aspectRatio = 1.67;
            options.video = topic.styleData;
            options.topic = topic;
            options.container = viewHolder.videoView;
            options.noFade = reuseCache;
            options.imageBinder = secondaryImageLoader;
            PageUtils.bindVideoView(options);
        } else {
            viewHolder.videoView.setVisibility(View.GONE);
        }

        // The image grid is bound for every topic, with the card width, the scaled binder and the
        // item's action listener.
        PageUtils.showImageGrid(topic.images, viewHolder.imageView, viewHolder.imageGridView, reuseCache, ScreenLayout.cardWidth, imageBinder, actionListener);

        if (topic.shareReward != null) {
            viewHolder.activityView.setVisibility(View.VISIBLE);
            // With an icon URL, the icon gets 8dp of padding on each side and a square thumbnail
            // of ImageConfig.thumbnailSize. Without one, the padding returns to zero and a bundled
            // reward icon is shown. Padding is set in both branches because a recycled view may
            // still carry the other branch's padding.
            if (!TextUtils.isEmpty(topic.shareReward.iconUrl)) {
                viewHolder.activityIconView.setPadding(SysUtils.dipToPx(AppContext.getContext(), 8.0F), SysUtils.dipToPx(AppContext.getContext(), 8.0F)
                        , SysUtils.dipToPx(AppContext.getContext(), 8.0F), SysUtils.dipToPx(AppContext.getContext(), 8.0F));
                imageLoader.displayImage(Tools.getThumbnailUrl(topic.shareReward.iconUrl, ImageConfig.thumbnailSize, ImageConfig.thumbnailSize), viewHolder.activityIconView, !reuseCache);
            } else {
                viewHolder.activityIconView.setPadding(0, 0, 0, 0);
                viewHolder.activityIconView.setImageResource(R.drawable.lanvotec_icon_reward);
            }
            final String campaignParticipationText = context.getString(R.string.kt_campaign_share_topic);
            viewHolder.activityDescriptionView.setText(campaignParticipationText);
        } else {
            viewHolder.activityView.setVisibility(View.GONE);
        }

        // The vote block appears only when style is 1 and styleOpts exists with a count above
        // zero. Its top margin is 4dp below a reward banner and 12dp otherwise. For example, style
        // 1 with count 3 and no reward gives a 12dp margin.
        if (topic.style == 1) {
            if (topic.styleOpts != null && topic.styleOpts.count > 0) {
                if (topic.shareReward != null) {
                    LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    ll.setMargins(0, SysUtils.dipToPx(AppContext.getContext(), 4.0F), 0, 0);
                    viewHolder.voteView.setLayoutParams(ll);
                } else {
                    LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    ll.setMargins(0, SysUtils.dipToPx(AppContext.getContext(), 12.0F), 0, 0);
                    viewHolder.voteView.setLayoutParams(ll);
                }
                viewHolder.voteView.setVisibility(View.VISIBLE);
                // styleValue is turned into a string, passed through Analytics.formatNumber with
                // 3, and inserted into the ongoing-vote format string.
                viewHolder.voteDescriptionView.setText(Analytics.format(context.getString(R.string.kt_vote_is_ongoing), new Object[]{Analytics.formatNumber("" + topic.styleValue, 3)}));
            } else {
                viewHolder.voteView.setVisibility(View.GONE);
            }
        } else {
            viewHolder.voteView.setVisibility(View.GONE);
        }
    }


    @Override
    protected boolean isValidHolder(Object holder) {
        // Accepts only TopicViewHolder instances, so a holder from another item type is rejected.
        return holder != null && holder instanceof TopicViewHolder;
    }

    protected Object createHolder(View v) {
        return createViewHolder(v);
    }

    @Override
    protected void bindListeners(Object holder) {
        TopicViewHolder viewHolder = (TopicViewHolder) holder;
        if (null != viewHolder) {
            viewHolder.avatarView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // Reads the creator at tap time, so the value sent is null when the topic has
                    // no creator.
                    notifyAction(0, ((Topic) TopicAdapter.this.data).creator);
                }
            });

            viewHolder.topicView.setOnClickListener(getMenuClickListener());
            // topicView gets both the shared menu click listener and a TouchListener.
            viewHolder.topicView.setOnTouchListener(new TouchListener());
        }
    }

    protected TopicViewHolder createViewHolder(View v) {
        TopicViewHolder viewHolder = new TopicViewHolder();
        viewHolder.rootView = v;
        AppContext.getContext();

        viewHolder.avatarView = (ImageView) v.findViewById(R.id.kt_item_avatar);
        viewHolder.titleView = (TextView) v.findViewById(R.id.kt_item_title);
        viewHolder.timeView = (TextView) v.findViewById(R.id.kt_item_time);
        viewHolder.menuView = (ImageView) v.findViewById(R.id.kt_item_menu);
        viewHolder.topicTitleView = (KTEmojiText) v.findViewById(R.id.kt_item_topic_title);
        viewHolder.contentView = (KTEmojiText) v.findViewById(R.id.kt_item_content);

        viewHolder.imageView = (ImageView) v.findViewById(R.id.lanvotec_topic_item_image);
        viewHolder.imageGridView = (KTNoScrollGridView) v.findViewById(R.id.lanvotec_topic_item_gridview);

        viewHolder.topicView = (LinearLayout) v.findViewById(R.id.lanvotec_topic_item);
        viewHolder.videoImageView = (ImageView) v.findViewById(R.id.lanvotec_video_image);
        viewHolder.videoMaskView = (ImageView) v.findViewById(R.id.lanvotec_video_mask_image);
        viewHolder.activityView = v.findViewById(R.id.lanvotec_topic_item_activity);
        // The reward icon is looked up inside the activity view, not across the whole row.
        viewHolder.activityIconView = (ImageView) viewHolder.activityView.findViewById(R.id.kt_icon);
        viewHolder.activityDescriptionView = (TextView) v.findViewById(R.id.lanvotec_topic_item_activity_description);
        viewHolder.voteView = v.findViewById(R.id.lanvotec_topic_item_vote);
        viewHolder.voteDescriptionView = (TextView) v.findViewById(R.id.lanvotec_topic_item_vote_description);
        viewHolder.videoView = v.findViewById(R.id.kt_video);
        // The video container is hidden at creation when FeatureFlags reports video as disabled.
        if (!FeatureFlags.isVideoEnabled()) {
            viewHolder.videoView.setVisibility(View.GONE);
        }
        viewHolder.videoPlayTimeView = (TextView) v.findViewById(R.id.lanvotec_video_play_time);
        viewHolder.videoPlayNumberView = (TextView) v.findViewById(R.id.lanvotec_video_play_number);
        viewHolder.cameraView = (ImageView) v.findViewById(R.id.lanvotec_video_camera);

        return viewHolder;
    }

    @Override
    public void release() {
        // imageLoader is released and set to null before the base release. The null check makes a
        // second call skip this field.
        if (imageLoader != null) {
            imageLoader.release();
            imageLoader = null;
        }
        super.release();
    }

    @Override
    protected ImageBinder[] getImageLoaders() {
        // After release() the first entry is null.
        return new ImageBinder[]{imageLoader, secondaryImageLoader};
    }

    static class TopicViewHolder {
        View rootView;
        ImageView avatarView;
        TextView titleView;
        ImageView menuView;
        TextView timeView;

        KTEmojiText topicTitleView;
        KTEmojiText contentView;

        ImageView imageView;
        KTNoScrollGridView imageGridView;

        View videoView;
        ImageView videoImageView;
        ImageView videoMaskView;
        TextView videoPlayTimeView;
        TextView videoPlayNumberView;
        ImageView cameraView;

        LinearLayout topicView;
        View activityView;
        ImageView activityIconView;
        TextView activityDescriptionView;

        View voteView;
        TextView voteDescriptionView;
    }
}
