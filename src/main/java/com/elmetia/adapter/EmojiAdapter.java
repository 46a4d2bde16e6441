/*
 * Renders one emoji cell of a chat emoji grid from a StringId and reports taps to the action
 * listener. In bindData the id picks the picture: "delete" shows a delete icon, "dummy" leaves the
 * cell empty, and any other id becomes a bitmap from EmojiHelper. bindListeners attaches a new
 * click listener on each call, and a tap sends action 1000 with the item's data.
 */
package com.elmetia.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.model.StringId;
import com.elmetia.sdk.R;
import com.elmetia.tools.EmojiHelper;

public class EmojiAdapter extends ListItem {

	private Context context;

	public EmojiAdapter(Context context, StringId data, ActionListener listener) {
		setActionListener(listener);

		layoutId = R.layout.lanvotec_chat_item_emoji;
		this.data = data;
		this.context = context;
	}

	private View.OnClickListener getClickListener() {
		return new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				notifyAction(1000, data);
			}

			// Immediate repeats are allowed and the interval is zero, so every tap is forwarded,
			// even very rapid ones.
			@Override
			public boolean allowsImmediateRepeat() {
				return true;
			}

			@Override
			public long getIntervalMillis() {
				return 0;
			}

		};
	}

	@Override
	protected void bindData(Object holder, boolean restoring) {
		EmojiHolder h = (EmojiHolder) holder;
		StringId emoji = (StringId) this.data;
		// The literal is compared first, so a null id matches neither reserved name and is passed
		// on to EmojiHelper.
		if ("delete".equals(emoji.getId())) {
			h.emoji.setImageResource(R.drawable.lanvotec_emoji_del_icon);
		} else if ("dummy".equals(emoji.getId())) {
			// Clearing the drawable gives a blank filler cell, which still carries the click
			// listener.
			h.emoji.setImageDrawable(null);
		} else {
			h.emoji.setImageBitmap(
					EmojiHelper.getEmojiBitmap(context, emoji.getId()));
		}
	}

	@Override
	protected Object createViewHolder(View view) {

		return buildHolder(view);
	}

	@Override
	protected void bindListeners(Object holder) {
		EmojiHolder h = (EmojiHolder) holder;
		h.emoji.setOnClickListener(getClickListener());
	}

	protected EmojiHolder buildHolder(View view) {
		EmojiHolder x = new EmojiHolder();

		x.emoji = (ImageView) view.findViewById(R.id.kt_item_iv_emoji);

		return x;
	}

	static class EmojiHolder {
		ImageView emoji;
	}

}
