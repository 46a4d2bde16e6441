/*
 * Renders one chat row for a message received from another participant, choosing between text,
 * image, friendship-notice and voice layouts by the message's numeric type. The constructor fixes
 * the layout and, for voice messages, precomputes a bubble width. createViewHolder and
 * bindListeners prepare a ChatOtherHolder, and bindData fills it on each bind. Voice playback
 * state lives in two places kept in step: the message's playing flag and the voiceAnimation
 * drawable, which is set only by initVoiceHolder, called when a voice row is bound or its tag is
 * tapped. Gestures leave through notifyAction codes (15, 16, 100, 101), and outside events arrive
 * through onAction codes (102, 201, 202).
 */
package com.elmetia.adapter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.ImageLoadListener;
import com.elmetia.chat.ChatCache;
import com.elmetia.chat.KTChatGroup;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.chat.KTChatUser;
import com.elmetia.chat.model.FriendshipSessionInfo;
import com.elmetia.chat.ui.ChatController;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.tools.Tools;
import com.elmetia.ui.AvatarLoader;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTRoundRectImageView;
import com.elmetia.widget.TouchListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatOtherMessageItem extends ListItem {
    /**
     * Milliseconds between now and the shared ChatController.lastTalkTime, recomputed on each
     * voice tap and used only for the 400 ms check there.
     */
    private long              lastClickTime;
    /**
     * Null until initVoiceHolder runs. Callers check it before calling setPlayingState, except
     * initVoiceHolder, which has just set it.
     */
    private AnimationDrawable voiceAnimation;
    /**
     * Width in pixels, set only for type 1 messages; it stays 0 for every other type.
     */
    private float             voiceBubbleWidth;
    /**
     * Chosen by the caller; bindData shows the date header only when this is true and the message
     * time is positive.
     */
    private boolean           showTime;

    public ChatOtherMessageItem(ActionListener listener, KTChatMessage message, boolean showTime) {
        layoutId = R.layout.lanvotec_adapter_item_chat_other;
        setActionListener(listener);
        this.showTime = showTime;
        this.data = message;
        imageBinder = new ImageBinder(this, BitmapCacheManager.getThumbnailCache());
        // Example: with a minimum of 60 px, a maximum of 200 px and a 30 s message, the width is
        // 60 + 140 / 60 * 30 = 130 px.
        if (message.type == 1) {
            float maxWidth = AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.lanvotec_chat_content_width);
            float minWidth = AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.lanvotec_chat_content_min_width);
            // the voice bubble grows with the duration, scaled over 60 seconds
            voiceBubbleWidth = minWidth
                    + (maxWidth - minWidth) / 60.0F * ((KTChatMessage) data).media.getDuration();
        }
    }

    /**
     * Puts the animated drawable on the voice icon, keeps it in voiceAnimation and rewinds it.
     * setPlayingState always stops the drawable, so a message already marked playing keeps its
     * flag but is not animated until bindData calls startVoiceAnimation.
     */
    private void initVoiceHolder(ChatOtherHolder holder) {
        holder.voiceIcon.setImageResource(R.drawable.lanvotec_chat_other_voicing_anim);
        voiceAnimation = (AnimationDrawable) holder.voiceIcon.getDrawable();
        setPlayingState(((KTChatMessage) data).playing);
    }

    // control voice icon animation
    private void setPlayingState(boolean isPlaying) {
        ((KTChatMessage) data).playing = isPlaying;
        // Whatever isPlaying is, the drawable is stopped and shown at frame 0; only the message
        // flag differs, and starting is left to startVoiceAnimation.
        voiceAnimation.stop();
        voiceAnimation.selectDrawable(0);
    }

    /**
     * Sizes the image view from the file's pixel dimensions before the bitmap is loaded. The
     * longer side is capped at 160 dp, and the aspect ratio is kept.
     */
    private void resizeImageMessage(ChatOtherHolder holder) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // inJustDecodeBounds makes decodeFile read only the header into options.outWidth and
        // outHeight, allocating no pixels.
        BitmapFactory.decodeFile(((KTChatMessage) data).media.filePath, options);
        int imageheight = options.outHeight;
        int imagewidth = options.outWidth;
        int displayWidth = SysUtils.dipToPx(AppContext.getContext(), 160.0F);
        ViewGroup.LayoutParams layoutParams = holder.messageImage.getLayoutParams();

        // Landscape example: an 800 x 400 image on a screen where 160 dp is 320 px gets 320 x (320
        // / 2.0) = 320 x 160.
        if (imagewidth > imageheight) {
            if (imagewidth > 160L) {
                layoutParams.width = displayWidth;
                layoutParams.height = (int) (displayWidth / ((float) imagewidth / imageheight));
                holder.messageImage.setLayoutParams(layoutParams);
                return;
            }
        } else if (imagewidth < imageheight) {
            // Portrait example: a 300 x 600 image with 160 dp at 320 px gets (320 / 2.0) x 320 =
            // 160 x 320.
            if (imageheight > 160L) {
                layoutParams.width = (int) (displayWidth / ((float) imageheight / imagewidth));
                layoutParams.height = displayWidth;
                holder.messageImage.setLayoutParams(layoutParams);
                return;
            }
        }

        // Reached by square images and by images whose longer side is 160 pixels or less. A square
        // larger than 160 fills the full square, and anything else keeps its pixel sizes, read as
        // dp.
        if (imagewidth > 160L) {
            layoutParams.width = displayWidth;
            layoutParams.height = displayWidth;
        } else {
            layoutParams.width = SysUtils.dipToPx(AppContext.getContext(), (float) imagewidth);
            layoutParams.height = SysUtils.dipToPx(AppContext.getContext(), (float) imageheight);
        }
        holder.messageImage.setLayoutParams(layoutParams);
    }

    /**
     * Does nothing while voiceAnimation is null, so the playing flag is then left unchanged.
     */
    private void startVoiceAnimation() {
        if (voiceAnimation != null) {
            voiceAnimation.start();
            ((KTChatMessage) data).playing = true;
        }

    }

    @Override
    public void onAction(int action, int fromId, Object info) {
        // The superclass handles the action first. The cases below then adjust this row's own
        // state.
        super.onAction(action, fromId, info);
        switch (action) {
            case 102:
                // Replaces the bound message with the one carried in info; the views change only
                // on the next bind.
                data = (KTChatMessage) info;
                break;
            case 201:
                // Stops a running voice animation and clears the playing flag.
                if (voiceAnimation != null && voiceAnimation.isRunning()) {
                    setPlayingState(false);
                }
                break;
            case 202:
                // info is the row view; its tag is expected to be this row's ChatOtherHolder,
                // which is then rebound as if not scrolling.
                View itemView = (View) info;
                if (itemView != null) {
                    ChatOtherHolder holder = (ChatOtherHolder) itemView.getTag();
                    if (holder != null) bindData(holder, false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void bindData(Object h, boolean isScrolling) {
        ChatOtherHolder holder = (ChatOtherHolder) h;
        final KTChatMessage message = (KTChatMessage) data;
        // A zero or negative time hides the header even when showTime is set.
        if (showTime && message.time > 0) {
            holder.dateText.setVisibility(View.VISIBLE);
            holder.dateText.setText(Tools.formatTime(AppContext.getContext(), message.time));
        } else {
            holder.dateText.setVisibility(View.GONE);
        }
        KTChatTarget target = message.receiver;
        // Clearing the expected URL on every bind makes any earlier async avatar load for this
        // holder fail its URL check, so a late result cannot overwrite this row.
        holder.avatarUrl = null;
        // One-to-one chat: the sender's own avatar URL is thumbnailed and loaded synchronously; an
        // empty URL passes null, and no name is shown.
        if (target instanceof KTChatUser) {
            String userIconUrl = TextUtils.isEmpty(message.sender.getAvatarUrl()) ? null : Tools.getThumbnailUrl(message
                    .sender.getAvatarUrl(), ImageConfig.avatarSize, ImageConfig.avatarSize);
            holder.avatar.setImageBitmap(AvatarLoader.loadAvatar(AppContext.getContext(), userIconUrl, true, false));
            holder.userNameText.setVisibility(View.GONE);
        } else if (target instanceof KTChatGroup) {
            holder.userNameText.setVisibility(View.VISIBLE);
            // Group chat: sender nickname and avatar URL come from the JSON in the extend info
            // bytes. With no extend info, the default avatar is used.
            byte[] extendInfo = message.getExtendInfo();
            if (extendInfo != null) {
                try {
                    JSONObject extJsonObj = new JSONObject(new String(extendInfo));
                    // optString yields an empty string for a missing key, so a missing nickname
                    // shows blank and a missing head URL takes the default-avatar branch.
                    String userName = extJsonObj.optString("sender_nickname");
                    holder.userNameText.setText(userName);
                    String headUrl = extJsonObj.optString("sender_headurl");
                    if (TextUtils.isEmpty(headUrl)) {
                        holder.avatar.setImageBitmap(AvatarLoader.loadAvatar(AppContext.getContext(), null, true, false));
                    } else {
                        String userIconUrl = Tools.getThumbnailUrl(headUrl, ImageConfig.avatarSize,
                                ImageConfig.avatarSize);
                        // The listener writes only if this holder still expects the same URL when
                        // loading finishes, since the holder may have been rebound by then.
                        holder.avatarUrl = userIconUrl;
                        AvatarLoader.loadAvatarAsync(AppContext.getContext(), userIconUrl, new ImageLoadListener() {

                            @Override
                            public void onLoadFailed(String imageUrl) {
                            }

                            @Override
                            public void onLoadFinished(String imageUrl, Bitmap data) {
                                if (userIconUrl.equals(holder.avatarUrl)) {
                                    holder.avatar.setImageBitmap(data);
                                }
                            }
                        }, false);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                holder.avatar.setImageBitmap(AvatarLoader.loadAvatar(AppContext.getContext(), null, true, false));
            }
        }

        // Type 3 is text, which may contain emoji and goes through setImageText.
        if (message.type == 3) {
            holder.voiceTag.setVisibility(View.GONE);
            holder.voiceLayout.setVisibility(View.GONE);
            holder.textBox.setVisibility(View.VISIBLE);
            holder.messageText.setVisibility(View.VISIBLE);
            holder.messageText.setImageText(message.content);
            holder.imageBox.setVisibility(View.GONE);
        } else if (message.type == 2) {
            holder.voiceTag.setVisibility(View.GONE);
            holder.voiceLayout.setVisibility(View.GONE);
            // The view is sized from the file header first, so the image is laid out before the
            // bitmap arrives.
            resizeImageMessage(holder);
            holder.textBox.setVisibility(View.GONE);
            imageBinder.displayImage(message.media.filePath, 240, 240,
                    holder.messageImage, !isScrolling);
            holder.imageBox.setVisibility(View.VISIBLE);
            // A new listener is set on each bind so that it captures this bind's message. Action
            // 100 reports the image tap.
            holder.messageImage.setOnClickListener(new ThrottledClickListener() {

                @Override
                public void onThrottledClick(View paramView) {
                    notifyAction(100, message);
                }
            });
        } else if (message.type == 4) {
            holder.voiceTag.setVisibility(View.GONE);
            holder.voiceLayout.setVisibility(View.GONE);
            holder.imageBox.setVisibility(View.GONE);
            holder.textBox.setVisibility(View.GONE);
            // Type 4 reads its friendship session info from ChatCache rather than from the message
            // itself.
            Object obj = ChatCache.getExtra(message);
            // Type 4 rows show text only when the chat is one to one and the other user started
            // the friendship session; otherwise the content boxes stay hidden.
            if (obj != null && obj instanceof FriendshipSessionInfo) {
                FriendshipSessionInfo info = (FriendshipSessionInfo) obj;
                if (message.receiver instanceof KTChatUser && message.receiver.getId().equals(info.senderId)) {
                    holder.textBox.setVisibility(View.VISIBLE);
                    holder.messageText.setVisibility(View.VISIBLE);
                    holder.messageText.setText(AppContext.getContext().getString(R.string.kt_friendship_created_session_for_sender));
                    holder.imageBox.setVisibility(View.GONE);
                }
            }
        } else if (message.type == 1) {
            // For a deleted message the badge visibility is not touched here and keeps whatever it
            // had.
            if (!ChatCache.isDeleted(message)) {
                // new-message badge only for unheard voice messages younger than a week
                if (System.currentTimeMillis() - message.time < 604800000L
                        && !ChatCache.getTimestampCache().has(message.messageId)) {
                    holder.newMessageBadge.setVisibility(View.VISIBLE);
                } else {
                    holder.newMessageBadge.setVisibility(View.GONE);
                }
            }
            // Runs on every voice bind, so the drawable is fresh and stopped before the playing
            // check below.
            initVoiceHolder(holder);
            holder.voiceTag.setVisibility(View.VISIBLE);
            holder.textBox.setVisibility(View.GONE);
            holder.voiceLayout.setVisibility(View.VISIBLE);
            holder.imageBox.setVisibility(View.GONE);
            holder.messageText.setVisibility(View.GONE);
            // Duration followed by a double-quote sign, for example 12 becomes 12".
            holder.voiceTimeText.setText(message.media.getDuration() + "\"");
            // The voice button is expected to sit in a FrameLayout. It is pinned right and given
            // the width computed in the constructor.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.voiceButton.getLayoutParams();
            params.gravity = Gravity.RIGHT;
            params.width = (int) voiceBubbleWidth;
            holder.voiceButton.setLayoutParams(params);
            // A message still marked playing loses its badge and is animated again, because
            // initVoiceHolder has just stopped the drawable.
            if (message.playing) {
                holder.newMessageBadge.setVisibility(View.GONE);
                startVoiceAnimation();
            } else {
                if (voiceAnimation != null && !voiceAnimation.isRunning()) {
                    setPlayingState(message.playing);
                }
            }
        } else {
            // Any other type shows a fixed notice in the message text.
            holder.messageText.setVisibility(View.VISIBLE);
            holder.messageText.setText(AppContext.getContext().getString(R.string.kt_unsupported_chat_message_type));
        }
    }

    @Override
    protected boolean isValidHolder(Object o) {
        // Accepts only a non-null ChatOtherHolder.
        return null != o && o instanceof ChatOtherHolder;
    }

    protected Object onCreateHolder(View view) {
        return createViewHolder(view);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void bindListeners(Object h) {
        ChatOtherHolder holder = (ChatOtherHolder) h;

        holder.textBox.setOnTouchListener(new TouchListener());
        holder.voiceTag.setOnTouchListener(new TouchListener());
        holder.voiceTag.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                // The 400 ms gap is measured against a static time shared by every chat row, so a
                // tap soon after any other voice tap is ignored.
                lastClickTime = System.currentTimeMillis() - ChatController.lastTalkTime;
                if (lastClickTime >= 400) {
                    if (voiceAnimation == null) {
                        initVoiceHolder(holder);
                    }
                    // Without network the tap shows a toast and returns before lastTalkTime is
                    // updated, so it does not throttle the next tap.
                    if (!SysUtils.isNetworkAvailable(AppContext.getContext())) {
                        Analytics.showToast(R.string.kt_network_unavailable);
                        return;
                    }

                    if (voiceAnimation != null) {

                        // Toggle: a running animation is stopped and reported as action 16;
                        // otherwise the badge is hidden, the animation started and action 15
                        // reported.
                        if (voiceAnimation.isRunning()) {
                            setPlayingState(false);
                            notifyAction(16, data);
                        } else {
                            holder.newMessageBadge.setVisibility(View.GONE);
                            startVoiceAnimation();
                            notifyAction(15, data);
                        }
                    }
                    // Updated only for taps that passed the throttle and the network check.
                    ChatController.lastTalkTime = System.currentTimeMillis();
                }
            }

        });

        // All four content areas share one long-click listener, which reports action 101.
        holder.imageBox.setOnLongClickListener(longClickListener);
        holder.textBox.setOnLongClickListener(longClickListener);
        holder.messageImage.setOnLongClickListener(longClickListener);
        holder.voiceTag.setOnLongClickListener(longClickListener);
    }

    /**
     * Looks up every child view once per inflated layout, so that later binds need no further
     * findViewById calls.
     */
    protected ChatOtherHolder createViewHolder(View view) {
        ChatOtherHolder holder = new ChatOtherHolder();
        holder.userNameText = (TextView) view.findViewById(R.id.lanvotec_chat_other_user_name_text);
        holder.messageText = (KTEmojiText) view.findViewById(R.id.lanvotec_chat_other_msg_text);
        holder.avatar = (ImageView) view.findViewById(R.id.kt_item_avatar);
        holder.messageImage = (ImageView) view.findViewById(R.id.lanvotec_chat_other_msg_imageview);
        ((KTRoundRectImageView)holder.messageImage).setRadius(SysUtils.dipToPx(AppContext.getContext(), 5.0F));
        holder.textBox = (LinearLayout) view.findViewById(R.id.lanvotec_chat_other_msg_box_text);
        holder.imageBox = (LinearLayout) view.findViewById(R.id.lanvotec_chat_other_msg_box_imagview);
        holder.dateText = (TextView) view.findViewById(R.id.lanvotec_chat_other_msg_date);
        holder.voiceTimeText = (TextView) view.findViewById(R.id.lanvotec_chat_other_msg_voice_time);
        holder.voiceIcon = (ImageView) view.findViewById(R.id.lanvotec_chat_other_msg_voice);
        holder.voiceTag = (FrameLayout) view.findViewById(R.id.lanvotec_chat_other_msg_voice_tag);
        holder.voiceButton = (FrameLayout) view.findViewById(R.id.lanvotec_chat_other_msg_voice_button);
        holder.voiceLayout = (RelativeLayout) view.findViewById(R.id.lanvotec_chat_other_msg_voice_layout);
        holder.newMessageBadge = (ImageView) view.findViewById(R.id.lanvotec_chat_other_msg_voice_new_msg);
        return holder;
    }

    @Override
    public void release() {
        // Stops the icon animation so a recycled view does not keep animating. This is skipped
        // when voiceAnimation does not exist, as it is set only after a voice bind or a voice tap.
        if (voiceAnimation != null) {
            setPlayingState(false);
        }
        super.release();
    }

    /**
     * View references for one row, plus the avatar URL that an async load must match before it may
     * draw.
     */
    static class ChatOtherHolder {
        KTEmojiText    messageText;
        ImageView      avatar;
        ImageView      messageImage;
        LinearLayout   textBox;
        LinearLayout   imageBox;
        TextView       dateText;
        TextView       voiceTimeText;
        ImageView      voiceIcon;
        FrameLayout    voiceButton;
        FrameLayout    voiceTag;
        RelativeLayout voiceLayout;
        ImageView      newMessageBadge;
        TextView       userNameText;
        /**
         * Set just before an async group avatar load and cleared at the start of each bind.
         */
        String         avatarUrl;
    }

    /**
     * Returning true consumes the long press, so no click follows it.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View arg0) {
            notifyAction(101, data);
            return true;
        }
    };

}
