/*
 * A conversation row showing the partner's avatar, nickname, a preview of the last message with
 * its time and a send-failed mark, and an unread badge. The constructor takes its values as
 * varargs in a fixed order: chat target, last message, unread count. bindData draws the whole row,
 * while onAction with code 2 reloads only the last message and unread count from KTChat and
 * redraws those two parts in place. Taps report action 2 and long presses action 3, each with the
 * chat target.
 */
package com.elmetia.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetia.core.Identifiable;
import com.lanvotec.util.bitmap.BitmapLoader;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.chat.ChatCache;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.chat.tooltip.FriendshipTooltip;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTEmojiText;

public class ChatListAdapter extends ListItem {

    static class ChatListViewHolder {
        ImageView avatar;
        TextView unreadCount;
        TextView nickname;
        KTEmojiText lastMessageText;
        TextView lastTime;
        RelativeLayout layout;
        ImageView sendFailed;
    }

    private KTChatMessage lastMessage;
    private int unreadCount;
    private static Bitmap defaultAvatar;

    static {
        // Runs once when the class loads, so AppContext must already hold a context by then; the
        // decoded icon is replaced by a rounded copy.
        defaultAvatar = BitmapFactory.decodeResource(AppContext.getContext().getResources(),
            R.drawable.lanvotec_default_icon_head);
        defaultAvatar = BitmapUtil.createRoundedBitmap(defaultAvatar, 0, 0);
    }

    /**
     * data[0] is the target, data[1] the last message (may be null) and data[2] an Integer; a null
     * count or fewer than three arguments throws here.
     */
    public ChatListAdapter(ActionListener actionListener, Object... data) {
        layoutId = R.layout.lanvotec_adapter_item_chat_list_normal;
        setActionListener(actionListener);
        this.data = (Identifiable) data[0];
        this.lastMessage = (KTChatMessage) data[1];
        this.unreadCount = (Integer) data[2];
        if (imageBinder == null) {
            BitmapCacheManager.getInstance();
            BitmapLoader loader = BitmapCacheManager.getThumbnailCache();
            imageBinder = new ImageBinder(this, loader);
        }
    }

    /**
     * Counts 1 to 99 show the number, anything above 99 hides it and shows the separate overflow
     * view instead, and zero or less hides both; e.g. 150 shows only the overflow view.
     */
    private void bindUnreadCount(ChatListViewHolder holder) {
        if (unreadCount > 0) {
            if (unreadCount > 99) {
                holder.unreadCount.setVisibility(View.GONE);
                holder.layout.findViewById(R.id.lanvotec_chat_list_unread_count_more).setVisibility(View.VISIBLE);
            } else {
                holder.unreadCount.setVisibility(View.VISIBLE);
                holder.unreadCount.setText(String.valueOf(unreadCount));
                holder.layout.findViewById(R.id.lanvotec_chat_list_unread_count_more).setVisibility(View.GONE);
            }
        } else {
            holder.unreadCount.setVisibility(View.GONE);
            holder.layout.findViewById(R.id.lanvotec_chat_list_unread_count_more).setVisibility(View.GONE);
        }
    }

    /**
     * With no last message the time, failure mark and preview are left untouched.
     */
    private void bindLastMessage(ChatListViewHolder holder) {
        if (lastMessage != null) {
            // A non-positive time is treated as unknown and blanks the time label.
            if (lastMessage.time <= 0) {
                holder.lastTime.setText(null);
            } else {
                holder.lastTime.setText(Tools.formatTime(AppContext.getContext(), lastMessage.time));
            }
            // Status 5 is the only one that shows the send-failed mark.
            switch (lastMessage.status) {
            case 5:
                holder.sendFailed.setVisibility(View.VISIBLE);
                break;
            default:
                holder.sendFailed.setVisibility(View.GONE);
            }
            // Type 1 and 2 show a bracketed label from resources, type 3 shows the message content
            // with emoji rendering, and type 4 shows a friendship notice; any other type keeps the
            // previous preview text.
            switch (lastMessage.type) {
            case 1:
                holder.lastMessageText.setText("[" + AppContext.getContext().getString(R.string.kt_tip_chattype_audio)
                    + "]");
                break;
            case 2:
                holder.lastMessageText.setText("[" + AppContext.getContext().getString(R.string.kt_tip_chattype_image)
                    + "]");
                break;
            case 3:
                holder.lastMessageText.setImageText(lastMessage.content);
                break;
            case 4:
                // Only friendship tooltips produce text; anything else leaves the preview
                // unchanged.
                Object toolTipObj = ChatCache.parseTooltip(lastMessage);
                if (toolTipObj == null || !(toolTipObj instanceof FriendshipTooltip)) {
                    break;
                }
                boolean isReceiver = ChatCache.isForReceiver(lastMessage);
                if (isReceiver) {
                    String template = AppContext.getContext().getString(
                        R.string.kt_friendship_created_session_for_receiver);
                    // The receiver sees a template filled with the partner's nickname; the sender
                    // sees a fixed string.
                    String result = Analytics.format(template, new Object[] { ((KTChatTarget) data).getNickname() });
                    holder.lastMessageText.setText(result);
                } else {
                    holder.lastMessageText.setText(AppContext.getContext().getString(
                        R.string.kt_friendship_created_session_for_sender));
                }
                break;
            }
        }
    }

    /**
     * For code 2, obj must be the row view whose tag holds this row's holder; if either is null
     * nothing is refreshed. Every code is then passed on to the superclass.
     */
    @Override
    public void onAction(int what, int arg1, Object obj) {
        switch (what) {
        case 2:
            View listItem = (View) obj;
            if (listItem != null) {
                ChatListViewHolder holder = (ChatListViewHolder) listItem.getTag();
                if (holder != null) {
                    lastMessage = KTChat.getLastMessage(AppContext.getContext(), (KTChatTarget) data);
                    unreadCount = KTChat.getUnreadCount(AppContext.getContext(), (KTChatTarget) data);
                    bindLastMessage(holder);
                    bindUnreadCount(holder);
                }
            }
            break;
        }
        super.onAction(what, arg1, obj);
    }

    @Override
    protected void bindData(Object holder, boolean fling) {
        ChatListViewHolder viewHolder = (ChatListViewHolder) holder;
        // A missing target or holder leaves the row untouched.
        if (data == null || holder == null) {
            return;
        }
        String headUrl = ((KTChatTarget) data).getAvatarUrl();
        // The fling flag is handed on so the image loader can react to fast scrolling.
        PageUtils.loadImage(headUrl, imageBinder, viewHolder.avatar, fling);
        viewHolder.nickname.setText(((KTChatTarget) data).getNickname());
        bindLastMessage(viewHolder);
        bindUnreadCount(viewHolder);
    }

    @Override
    protected Object createViewHolder(View layout) {
        final ChatListViewHolder holder = createHolder(layout);
        return holder;
    }

    @Override
    protected void bindListeners(Object holder) {
        final ChatListViewHolder viewHolder = (ChatListViewHolder) holder;
        viewHolder.layout.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                ChatListAdapter.this.notifyAction(2, data);
            }
        });
        // Returning true consumes the long press, so it does not also fire the click action.
        viewHolder.layout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                ChatListAdapter.this.notifyAction(3, data);
                return true;
            }
        });
    }

    /**
     * All views are looked up once here so binding does no further searches, except the overflow
     * badge, which is still found by id each time.
     */
    protected ChatListViewHolder createHolder(View layout) {
        ChatListViewHolder holder = new ChatListViewHolder();
        holder.avatar = (ImageView) layout.findViewById(R.id.kt_item_avatar);
        holder.unreadCount = (TextView) layout.findViewById(R.id.lanvotec_chat_list_unread_count);
        holder.nickname = (TextView) layout.findViewById(R.id.lanvotec_chat_list_nickname);
        holder.lastMessageText = (KTEmojiText) layout.findViewById(R.id.lanvotec_chat_list_last_msg);
        holder.lastTime = (TextView) layout.findViewById(R.id.lanvotec_chat_list_last_time);
        holder.layout = (RelativeLayout) layout.findViewById(R.id.lanvotec_chat_list_layout);
        holder.sendFailed = (ImageView) layout.findViewById(R.id.lanvotec_chat_list_msg_send_failed);
        return holder;
    }

}
