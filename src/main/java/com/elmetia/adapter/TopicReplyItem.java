/*
 * Shows one reply under a topic: avatar, a colored "name: reply to target content" line and a
 * relative time. Actions from the list switch a highlight flag, and bindData uses that flag to
 * pick the background. Taps on the avatar and the row and long presses are reported as action
 * codes 0, 1 and 3 with the reply. A separate avatar binder is released in release before the
 * parent's cleanup.
 */
package com.elmetia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapLoader;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.draft.ScaledImageLoader;
import com.elmetia.topic.TopicActionHelper;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ScreenLayout;
import com.elmetia.image.ImageBinder;
import com.elmetia.model.ReplyAnswer;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTEmojiText;

public class TopicReplyItem extends ListItem implements View.OnClickListener, View.OnLongClickListener {

	static class TopicReplyHolder {
		View		   root;
		ImageView avatar;
		KTEmojiText content;
		TextView time;
	}

	/**
	 * Avatar loader with a small image placeholder, kept apart from imageBinder, which scales
	 * images to the reply width.
	 */
	private ImageBinder loader;

	private boolean highlighted;

	public TopicReplyItem(ActionListener listener, ReplyAnswer reply) {
		layoutId = R.layout.kt_adapter_item_topic_sub_reply;
		setActionListener(listener);
		this.data = reply;

		BitmapLoader imageLoader = BitmapCacheManager.getNormalCache();
		loader = new ImageBinder(this, imageLoader);
		loader.setPlaceholderResId(R.drawable.lanvotec_default_icon_image_small);

		this.imageBinder = new ScaledImageLoader(this, BitmapCacheManager.getNormalCache(), ScreenLayout.replyWidth);
		// A placeholder id of -1 is passed to the scaled image binder.
		this.imageBinder.setPlaceholderResId(-1);
	}

	@Override
	public void onAction(int listViewEventType, int eventType, Object data) {
		// 1 turns the highlight on, 2 turns it off
		switch (eventType) {
		case 1:
			this.highlighted = true;
			break;

		case 2:
			this.highlighted = false;
			break;
		default:
			break;
		}
	}

	@Override
	protected void bindData(Object holder, boolean fling) {
		TopicReplyHolder h = (TopicReplyHolder) holder;


		ReplyAnswer reply = (ReplyAnswer) data;

		if (highlighted) {
			h.root.setBackgroundColor(AppContext.getContext().getResources().getColor(R.color.kt_theme_highlighted_item_background));
		} else {
			h.root.setBackgroundResource(R.drawable.lanvotec_listview_item_bg);
		}

		if (reply != null) {
			Context context = AppContext.getContext();

			// createTime holds seconds; the long literal keeps the multiplication out of int
			// range, since any value above 2,147,483 would overflow.
			h.time.setText(""+Tools.formatTime(context,reply.createTime*1000L));

			String nameString = reply.creator.nickname + ": ";
			UserModel targetUser = reply.targetUser;
			String replyString = "";
			if (targetUser != null) {
				// The target part appears only for replies aimed at a user, for example "<reply
				// label> Bob ".
				replyString = AppContext.getContext().getString(R.string.kt_create_reply) + " " + targetUser.nickname + " ";
			}

			String contentString = reply.content;
			if (!TextUtils.isEmpty(contentString)) {
				// Newlines become <br>, so the line breaks survive when the helper builds the
				// colored text.
				contentString = contentString.replaceAll("\n", "<br>");
			}
			CharSequence content = TopicActionHelper.buildColoredText(nameString, replyString, contentString);
			h.content.setImageText(content);

			// The avatar goes through the small-placeholder loader, not the scaled imageBinder.
			PageUtils.loadImage(reply.creator.headUrl, loader, h.avatar, fling);
		}
	}

	protected Object createHolder(View convertView) {
		return createViewHolder(convertView);
	}

	@Override
	protected void bindListeners(Object holder) {
		TopicReplyHolder h = (TopicReplyHolder) holder;
		// This item is the click and long-click listener for these views, and onClick tells them
		// apart by view id.
		h.avatar.setOnClickListener(this);
		h.root.setOnClickListener(this);
		h.root.setOnLongClickListener(this);
	}


	protected TopicReplyHolder createViewHolder(View view) {
		TopicReplyHolder holder = new TopicReplyHolder();
		holder.root = view;
		holder.avatar = (ImageView) view.findViewById(R.id.kt_item_avatar);
		holder.content = (KTEmojiText) view.findViewById(R.id.kt_item_content);
		holder.time = (TextView) view.findViewById(R.id.kt_item_time);
		return holder;
	}

	@Override
	public void release() {
		if (loader != null) {
			loader.release();
			loader = null;
		}

		super.release();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.kt_item_avatar) {
			notifyAction(0, data);
		} else if (id == R.id.kt_item_layout) {
			notifyAction(1, data);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		notifyAction(3, data);
		// Returning true consumes the long press, so no tap action follows it.
		return true;
	}



}
