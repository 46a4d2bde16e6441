/*
 * Renders one Badge as a list row with an icon, a title that may carry a count, and a new-message
 * mark. Clicks on the row go to its action listener as action 0 with the badge. State arrives
 * through onAction and appears on the next bindData.
 */
package com.elmetia.ui.profile;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.model.Badge;
import com.elmetia.sdk.R;

public class UserProfileAdapter extends ListItem {

	public UserProfileAdapter(ActionListener listener, Badge badge) {
		super();
		layoutId = R.layout.lanvotec_adapter_item_userprofile;
		setActionListener(listener);
		data = badge;
	}

	private boolean hasNewMessage;
	private int count;

	/**
	 * Action 1 turns the new-message mark on when arg1 is positive, and action 2 stores arg1 as
	 * the count; other actions are ignored.
	 */
	@Override
	public void onAction(int action, int arg1, Object arg2) {
		switch (action) {
			case 1: {
				hasNewMessage = arg1 > 0;
				break;
			}
			case 2: {
				count = arg1;
				break;
			}
			default:
				break;
		}
	}

	/**
	 * The badge's unread field is used as the icon resource id and its mentions field as the title
	 * string resource id. A positive count is appended after a space, so a title "Inbox" with
	 * count 3 shows "Inbox 3"; a zero or negative count shows the bare title.
	 */
	@Override
	protected void bindData(Object v, boolean bSelected) {
		Badge badge = (Badge) data;

		ViewHolder holder = (ViewHolder) v;
		holder.icon.setImageResource(badge.unread);
		CharSequence text = AppContext.getContext().getString(badge.mentions);
		if (count > 0) {
			StringBuilder cp = new StringBuilder(text.length() + 6);
			cp.append(text);
			cp.append(' ');
			cp.append(count);
			text = cp;
		}
		holder.title.setText(text);
		holder.newMark.setVisibility(hasNewMessage ? View.VISIBLE : View.GONE);
	}

	@Override
	protected Object createViewHolder(View ret) {
		ViewHolder holder = createHolder(ret);

		return holder;
	}

	static class ViewHolder {
		ImageView icon;
		TextView title;
		ImageView newMark;
		View itemView;
	}

	@Override
	protected void bindListeners(Object v) {
		ViewHolder holder = (ViewHolder) v;
		holder.itemView.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				notifyAction(0, data);
			}
		});
	}

	/**
	 * Looks up the row's views once so bindData and bindListeners can reuse them.
	 */
	protected ViewHolder createHolder(View v) {
		ViewHolder holder = new ViewHolder();
		holder.icon = (ImageView) v.findViewById(R.id.kt_item_icon);
		holder.title = (TextView) v.findViewById(R.id.kt_item_title);
		holder.newMark = (ImageView) v.findViewById(R.id.kt_newmsg);
		holder.itemView = v;
		return holder;
	}
}
