/*
 * Shows one social network share option as a single icon. bindData asks KTSNS for the medium
 * channel icon of the option's plugin name. A throttled tap posts a "kt.snslogin.request"
 * notification whose payload is that plugin name, leaving the login handling to whoever listens
 * through NotificationCenter.
 */
package com.elmetia.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.plugin.sns.KTSNS;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.model.SnsOption;
import com.elmetia.sdk.R;

public class ShareSnsItem extends ListItem {

    public static class ShareSnsHolder {
        ImageView icon;
    }

    public ShareSnsItem(SnsOption shareSns) {
        this.data = shareSns;
        this.layoutId = R.layout.lanvotec_shareto_sns_item;
    }

    @Override
    protected void bindData(Object holder, boolean fling) {
        Context context = AppContext.getContext();
        // The icon is looked up by the plugin's name each time the row is bound; no icon is cached
        // in this item.
        final Drawable d = KTSNS.getChannelIcon(context, ((SnsOption) data).plugin.getName(context), "medium", null);
        ShareSnsHolder h = (ShareSnsHolder) holder;
        h.icon.setImageDrawable(d);
    }

    protected Object createHolder(View convertView) {
        return createViewHolder(convertView);
    }

    @Override
    protected void bindListeners(Object holder) {
        ShareSnsHolder h = (ShareSnsHolder) holder;
        h.icon.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Notification n = new Notification("kt.snslogin.request");
                // The name is read again at tap time from the current data, so the notification
                // matches what the row is bound to now.
                n.obj = ((SnsOption) data).plugin.getName(AppContext.getContext());
                NotificationCenter.post(n);
            }
        });
    }

    protected ShareSnsHolder createViewHolder(View convertView) {
        ShareSnsHolder holder = new ShareSnsHolder();
        holder.icon = (ImageView) convertView.findViewById(R.id.lanvotec_shareto_sns_item_icon);
        return holder;
    }
}
