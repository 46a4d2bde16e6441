/*
 * Builds one list row for a topic: the creator's avatar, nickname, a text preview, a reply count
 * and an admin tag. The constructor loads the reply-count format string, and release clears it
 * again. createViewHolder finds the row's views, bindData fills them from the Topic, and
 * bindListeners makes a tap on the row report action 1002 with the topic. Nothing is bound when
 * the topic has no creator.
 */
package com.elmetia.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.topic.TopicActionHelper;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.image.ImageBinder;
import com.elmetia.model.Topic;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTEmojiText;

public class HotTopicItem extends ListItem {

	static class HotTopicHolder {
		View		   root;
		ImageView avatar;
		TextView title;
		KTEmojiText content;
		TextView replyCount;
		TextView tag;
	}

	/**
	 * Format string read once per item; after release it is null, and bindData then leaves the
	 * reply count untouched.
	 */
	private String replyCountText;

	public HotTopicItem(Topic topic, ActionListener listener) {
		layoutId = R.layout.lanvotec_hot_item_topic_layout;
		this.data = topic;
		setActionListener(listener);

		replyCountText = AppContext.getContext().getString(R.string.kt_replies_count);
	}

	@Override
	protected void bindData(Object holder, boolean fling) {
		HotTopicHolder h = (HotTopicHolder) holder;
		Topic topic = (Topic) data;
		if (topic.creator != null) {
			// A new avatar binder is made on every bind, tied to the thumbnail cache and to this
			// row's avatar view.
			imageBinder = new ImageBinder(h.avatar, BitmapCacheManager.getInstance().getThumbnailCache());
			imageBinder.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
			PageUtils.loadImage(topic.creator.headUrl, imageBinder, h.avatar, fling);

			h.title.setText(topic.creator.nickname);

			// The trimmed raw content wins over getContent(); for example "  hi " shows as "hi".
			// When both are empty, a bracketed image hint from the string resources is shown
			// instead.
			CharSequence tagText = topic.getContent();
			if (!TextUtils.isEmpty(topic.content)) {
				tagText = topic.content.trim();
			} else if (TextUtils.isEmpty(tagText)) {
				tagText = "[" + AppContext.getContext().getString(R.string.kt_tip_chattype_image) + "]";
			}
			h.content.setImageText(tagText);
			if (replyCountText != null) {
				h.replyCount.setText(Tools.format(replyCountText, topic.replyCount));
			}

			// The final true is passed through to the helper, which gets the row root so it can
			// find the tag view itself.
			TopicActionHelper.bindAdminTag(AppContext.getContext(), h.root, topic.creator, true);
		}
	}

	@Override
	protected boolean isValidHolder(Object holder) {
		// bindData casts to HotTopicHolder, so only that type may be reused; instanceof is already
		// false for null.
		return holder != null && holder instanceof HotTopicHolder;
	}

	@Override
	protected Object createViewHolder(View convertView) {
		HotTopicHolder holder = new HotTopicHolder();
		holder.root = convertView;
		holder.avatar = (ImageView) convertView.findViewById(R.id.kt_item_avatar);
		holder.title = (TextView) convertView.findViewById(R.id.kt_item_title);
		holder.content = (KTEmojiText) convertView.findViewById(R.id.kt_item_content);
		holder.replyCount = (TextView) convertView.findViewById(R.id.lanvotec_hot_topic_tvcomment_replay);
		holder.tag = (TextView) convertView.findViewById(R.id.kt_item_tag);
		return holder;
	}

	@Override
	protected void bindListeners(Object holder) {
		HotTopicHolder h = (HotTopicHolder) holder;
		h.root.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends the topic itself, not a copy, together with action code 1002.
				notifyAction(1002, data);
			}
		});
	}


	@Override
	public void release() {
		replyCountText = null;
		super.release();
	}
}
