/*
 * Renders one of a user's topics or replies as a list row whose layout depends on displayMode.
 * Modes 1 and 4 label it as a created topic, mode 2 as a reply to the parent's author and mode 3
 * as a replied topic. Modes 2 and 3 also show a reference line to the parent, modes 1 and 2 may
 * show an image grid, and mode 4 shows a placeholder view. createHolder fixes visibility and line
 * limits by mode once per holder, and bindData fills the avatar, text, video and images on every
 * bind. Taps on the row, the reference line and the avatar reach the ActionListener as action
 * codes 1, 2 and 3.
 */
package com.elmetia.topic.adapter;

import android.annotation.SuppressLint;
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
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.draft.ScaledImageLoader;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.Topic;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.tools.Tools;
import com.elmetia.topic.TopicActionHelper;
import com.elmetia.video.ui.VideoPlayOptions;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTNoScrollGridView;

import java.util.List;

/**
 * 用户主题帖子
 *
 */
@SuppressLint("ResourceAsColor")
public class UserTopicAdapter extends ListItem {

    /**
     * Fixed at construction; values outside 1 to 4 give no action text, no images and no reference
     * line.
     */
    private int displayMode;
    /**
     * Created only when the video feature is on and the data has a video at construction time;
     * otherwise it stays null.
     */
    private ImageBinder videoAdapter;
    private ImageBinder queueAdapter;

    public UserTopicAdapter(ActionListener listener, TopicData data, int displayMode) {
        this.layoutId = R.layout.lanvotec_adapter_usertopic;
        this.setActionListener(listener);
        this.data = data;
        this.displayMode = displayMode;

        queueAdapter = new ScaledImageLoader(this, null, ImageConfig.thumbnailSize);
        queueAdapter.setPlaceholderResId(-1);
        // The avatar binder and the video binder share one thumbnail-cache loader, and the avatar
        // falls back to the default head icon.
        BitmapLoader bitmapLoader = BitmapCacheManager.getInstance().getThumbnailCache();
        imageBinder = new ImageBinder(this, bitmapLoader);
        imageBinder.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
        // Reads getVideo on the data, so the constructor requires non-null data.
        if (SdkConfig.FeatureFlags.isVideoEnabled() && ((TopicData) this.data).getVideo() != null) {
            videoAdapter = new ImageBinder(this, bitmapLoader);
        }
    }

    @Override
    public View getView(View convertView, boolean reset) {
        View v = super.getView(convertView, reset);
        // Sets the inherited dirty flag on each call, after the base getView returns.
        this.dirty = true;
        return v;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    protected void bindData(Object holder, boolean reset) {
        final UserTopicViewHolder viewHolder = (UserTopicViewHolder) holder;
        final TopicData topic = (TopicData) this.data;
        Context context = AppContext.getContext();

        if (this.data == null || viewHolder == null) {
            return;
        }
        // A removed topic loads the avatar with a null URL, shows "..." as the name and leaves the
        // time blank. Otherwise getTime is treated as seconds, so a value of 90 becomes 90000 ms
        // before formatting.
        PageUtils.loadImage(topic.isRemoved() ? null : topic.getUser().headUrl, imageBinder, viewHolder.avatar, reset);
        viewHolder.name.setText(topic.isRemoved() ? "..." : topic.getUser().nickname);
        viewHolder.time.setText(topic.isRemoved() ? "" : String.valueOf(Tools.formatTime(context, topic.getTime() * 1000L)));

        // A non-empty heading is trimmed and limited to one line; the mode-specific branches below
        // may hide it again.
        if (!TextUtils.isEmpty(topic.getHeading())) {
            viewHolder.heading.setVisibility(View.VISIBLE);
            viewHolder.heading.setMaxLines(1);
            viewHolder.heading.setImageText(topic.getHeading().trim());
        } else {
            viewHolder.heading.setVisibility(View.GONE);
        }

        String actionText = null;
        // Mode 2 needs a parent to build its "reply to" text from the parent author's nickname.
        // Without a parent the action line gets null, which a TextView shows as empty.
        switch (this.displayMode) {
            case 1:
            case 4:
                actionText = AppContext.getContext().getString(R.string.kt_updates_created_topic);
                break;
            case 2:
                actionText = null;
                if ((this.data != null) && (topic.getParent() != null)) {
                    actionText = Analytics.format(AppContext.getContext().getString(R.string.kt_reply_to), topic.getParent().getUser().nickname);
                }
                break;
            case 3:
                actionText = AppContext.getContext().getString(R.string.kt_updates_replied_topic);
                break;
            default:
                break;
        }
        viewHolder.action.setText(actionText);
        // A removed topic replaces the content with the removed notice. The content's visibility
        // is left unchanged in that case.
        if (topic.isRemoved()) {
            viewHolder.content.setImageText(AppContext.getContext().getResources().getString(R.string.kt_content_already_removed));
        } else {
            viewHolder.content.setVisibility(View.VISIBLE);
            List<String> images = topic.getImages();
            // Mode 3 hides the heading. When the content is empty, an image-only post without
            // video shows the bracketed image label, for example "[" + label + "]", and any other
            // post shows an empty string.
            if (displayMode == 3) {
                viewHolder.heading.setVisibility(View.GONE);
                if (TextUtils.isEmpty(topic.getContent())) {
                    if (images != null && !images.isEmpty() && topic.getVideo() == null) {
                        String contentStr = new StringBuilder().append('[').append(AppContext.getContext().getString(R.string.kt_tip_chattype_image)).append(']').toString();
                        viewHolder.content.setImageText(contentStr);
                    } else {
                        viewHolder.content.setImageText("");
                    }
                } else {
                    viewHolder.content.setImageText(topic.getContent());
                }
            } else {
                // Other modes show plain two-line content; for mode 2 this replaces the one-line
                // limit createHolder set.
                viewHolder.content.setMaxLines(2);
                viewHolder.content.getPaint().setFakeBoldText(false);
                viewHolder.content.setImageText(topic.getContent());
            }
        }
        boolean isHighlights = false;
        // Matches the exact Topic class only, not subclasses. A highlighted topic then overwrites
        // the content set above through TopicActionHelper, and this happens even when the topic is
        // removed.
        if (this.data.getClass() == Topic.class) {
            Topic topicData = (Topic) this.data;
            isHighlights = topicData.highlighted;
            if (isHighlights) {
                viewHolder.content.setVisibility(View.VISIBLE);
                TopicActionHelper.setTopicImageText(viewHolder.content, topicData, false);
            }
        }

        // 展示视频
        if (SdkConfig.FeatureFlags.isVideoEnabled()) {
            if (topic.getVideo() != null) {
                viewHolder.video.setVisibility(View.VISIBLE);
                VideoPlayOptions options = new VideoPlayOptions();
                options.video = topic.getVideo();
                // Casts the data to Topic, so a video-bearing item must be a Topic.
                options.topic = (Topic) this.data;
                options.container = viewHolder.video;
                options.noFade = reset;
                options.imageBinder = videoAdapter;
                PageUtils.bindVideoView(options);
            } else {
                viewHolder.video.setVisibility(View.GONE);
            }
        }

        // Only modes 1 and 2 show images, and a video suppresses them: a post with both shows just
        // the video.
        if (displayMode == 2 || displayMode == 1) {
            List<String> images = topic.getImages();
            if (images == null || images.isEmpty() || (topic.getVideo() != null)) {
                viewHolder.image.setVisibility(View.GONE);
                viewHolder.images.setVisibility(View.GONE);
            } else {
                PageUtils.showImageGrid(images, viewHolder.image, viewHolder.images, reset, ImageConfig.thumbnailSize, queueAdapter,
                        actionListener);
            }
        } else {
            viewHolder.image.setVisibility(View.GONE);
            viewHolder.images.setVisibility(View.GONE);
        }

        // The reference line starts with the original-topic label when the parent is a Topic and
        // the original-reply label otherwise. It uses the parent heading, falling back to its
        // content. For example, a Topic parent with no heading and content "Hi" gives the label
        // followed by " Hi". With both empty, the bracketed image label is appended without a
        // space.
        if (displayMode == 2 || displayMode == 3) {
            if (topic.getParent() != null) {
                viewHolder.heading.setVisibility(View.GONE);
                CharSequence title = topic.getParent().getHeading();
                StringBuilder sb = new StringBuilder();
                if (topic.getParent() instanceof Topic) {
                    sb.append(AppContext.getContext().getString(R.string.kt_original_topic));
                } else if (topic.getParent() instanceof TopicData) {
                    sb.append(AppContext.getContext().getString(R.string.kt_original_reply));
                }

                if (TextUtils.isEmpty(title)) {
                    title = topic.getParent().getContent();
                }
                if (TextUtils.isEmpty(title)) {
                    title = '[' + AppContext.getContext().getString(R.string.kt_tip_chattype_image) + ']';
                    sb.append(title).toString();
                } else {
                    sb.append(" " + title);
                }
                viewHolder.reference.setImageText(sb);
            } else {
                // A missing parent is shown as the removed notice.
                viewHolder.reference.setText(R.string.kt_content_already_removed);
            }
        }
    }

    @Override
    protected Object createViewHolder(View v) {
        return this.createHolder(v);
    }

    @Override
    protected void bindListeners(Object holder) {
        final UserTopicViewHolder viewHolder = (UserTopicViewHolder) holder;
        if (viewHolder != null) {
            // Row taps send action 1 with the data.
            viewHolder.root.setOnClickListener(new ThrottledClickListener() {

                @Override
                public void onThrottledClick(View v) {
                    if (UserTopicAdapter.this.data != null) {
                        UserTopicAdapter.this.notifyAction(1, UserTopicAdapter.this.data);
                    }
                }
            });
            // The reference line exists only in modes 2 and 3, so its tap handler (action 2) is
            // attached only there.
            if (displayMode == 2 || displayMode == 3) {
                viewHolder.reference.setOnClickListener(new ThrottledClickListener() {

                    @Override
                    public void onThrottledClick(View v) {
                        if (UserTopicAdapter.this.data != null) {
                            UserTopicAdapter.this.notifyAction(2, UserTopicAdapter.this.data);
                        }
                    }
                });
            }

            // Avatar taps send action 3 with the data.
            viewHolder.avatar.setOnClickListener(new ThrottledClickListener() {

                @Override
                public void onThrottledClick(View v) {
                    if (UserTopicAdapter.this.data != null) {
                        UserTopicAdapter.this.notifyAction(3, UserTopicAdapter.this.data);
                    }
                }
            });
        }
    }

    /**
     * Sets per-mode defaults once per holder. Content is one line in modes 2 and 3, and the
     * reference line is shown there with one line in mode 3 and two in mode 2.
     */
    protected UserTopicViewHolder createHolder(View rootView) {
        UserTopicViewHolder viewHolder = new UserTopicViewHolder();
        viewHolder.root = rootView;
        viewHolder.avatar = (ImageView) rootView.findViewById(R.id.kt_item_avatar);
        viewHolder.name = (TextView) rootView.findViewById(R.id.kt_item_title);
        viewHolder.time = (TextView) rootView.findViewById(R.id.kt_item_time);
        viewHolder.action = (TextView) rootView.findViewById(R.id.kt_action);
        viewHolder.heading = (KTEmojiText) rootView.findViewById(R.id.kt_item_heading);
        viewHolder.content = (KTEmojiText) rootView.findViewById(R.id.kt_item_content);
        if (displayMode == 3
                || displayMode == 2) {
            viewHolder.content.setMaxLines(1);
        }
        viewHolder.image = (ImageView) rootView.findViewById(R.id.kt_item_image);
        viewHolder.images = (KTNoScrollGridView) rootView.findViewById(R.id.kt_item_images);
        viewHolder.reference = (KTEmojiText) rootView.findViewById(R.id.kt_reference);
        if (displayMode == 3
                || displayMode == 2) {
            viewHolder.reference.setVisibility(View.VISIBLE);
            int maxLine = (displayMode == 3) ? 1 : 2;
            viewHolder.reference.setMaxLines(maxLine);
        } else {
            viewHolder.reference.setVisibility(View.GONE);
        }
        viewHolder.video = rootView.findViewById(R.id.kt_video);
        // The video container starts visible only in mode 1 with the feature on; bindData later
        // shows it in any mode when a video exists.
        int visibility = (displayMode != 1 || !SdkConfig.FeatureFlags.isVideoEnabled()) ? View.GONE : View.VISIBLE;
        viewHolder.video.setVisibility(visibility);
        viewHolder.placeholder = rootView.findViewById(R.id.kt_placeholder);
        // The placeholder view is shown only in mode 4.
        viewHolder.placeholder.setVisibility((displayMode != 4) ? View.GONE : View.VISIBLE);
        return viewHolder;
    }

    @Override
    protected ImageBinder[] getImageLoaders() {
        // Hands the avatar binder and the video binder to the base class; the video binder may be
        // null, as set in the constructor.
        return new ImageBinder[]{this.imageBinder, videoAdapter};
    }

    /**
     * Caches the row's view references, filled once by createHolder and reused by bindData and
     * bindListeners.
     */
    static class UserTopicViewHolder {
        View root;
        ImageView avatar;
        TextView name;
        TextView time;
        TextView action;
        KTEmojiText heading;
        KTEmojiText content;
        ImageView image;
        KTNoScrollGridView images;
        View video;
        View placeholder;

        KTEmojiText reference;
    }

}
