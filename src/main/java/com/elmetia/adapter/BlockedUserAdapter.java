/*
 * A list row for one blocked chat target that shows its nickname. The unblock button reports
 * action 1 and a tap anywhere else on the row reports action 2, both passing the KTChatTarget to
 * the action listener, which decides what to do.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.TextView;

import com.elmetia.chat.KTChatTarget;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.sdk.R;

public class BlockedUserAdapter extends ListItem {

    static class BlockedUserViewHolder {
        TextView title;
        TextView unblockButton;
        View root;
    }

    public BlockedUserAdapter(ActionListener actionListener, KTChatTarget target) {
        layoutId = R.layout.lanvotec_adapter_item_chat_blocked_users;
        setActionListener(actionListener);
        data = target;
    }

    @Override
    protected void bindData(Object holder, boolean fling) {
        BlockedUserViewHolder viewHolder = (BlockedUserViewHolder) holder;
        // A missing target or holder leaves the row as it is rather than failing.
        if (data == null || holder == null) {
            return;
        }
        KTChatTarget target = (KTChatTarget) data;
        viewHolder.title.setText(target.getNickname());
    }

    @Override
    protected Object createViewHolder(View layout) {
        final BlockedUserViewHolder holder = createHolder(layout);
        return holder;
    }

    @Override
    protected void bindListeners(Object holder) {
        final BlockedUserViewHolder viewHolder = (BlockedUserViewHolder) holder;
        // The unblock button has its own listener, so tapping it reports 1 instead of the row's 2.
        viewHolder.unblockButton.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                BlockedUserAdapter.this.notifyAction(1, data);
            }
        });
        viewHolder.root.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                BlockedUserAdapter.this.notifyAction(2, data);
            }
        });
    }

    /**
     * The row's root view doubles as the click target for opening the entry.
     */
    protected BlockedUserViewHolder createHolder(View layout) {
        BlockedUserViewHolder holder = new BlockedUserViewHolder();
        holder.title = (TextView) layout.findViewById(R.id.kt_item_title);
        holder.unblockButton = (TextView) layout.findViewById(R.id.lanvotec_chat_blocked_user_unblock);
        holder.root = layout;
        return holder;
    }
}
