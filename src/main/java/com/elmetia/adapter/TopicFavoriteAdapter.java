/*
 * Renders one favorited topic as a row with the creator's avatar, name, admin tag, creation time
 * and a text preview, and reports user input to the action listener. The constructor creates two
 * thumbnail-cache image binders tied to this item; bindData loads the avatar through one, and
 * release frees both before calling the superclass release. A topic whose creator is null is shown
 * as removed content with a default avatar. Its row tap is switched off, while the avatar tap and
 * the long press stay active. Outgoing action codes are 0 for the avatar, 1 for the row and 3 for
 * a long press.
 */
package com.elmetia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.topic.TopicActionHelper;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.Topic;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTEmojiText;

@SuppressLint("ResourceAsColor")
public class TopicFavoriteAdapter extends ListItem {

	public TopicFavoriteAdapter(ActionListener actionListener, Topic data) {
		layoutId = R.layout.lanvotec_adapter_item_topic_favorate;
		setActionListener(actionListener);
		this.data = data;

		Context context = AppContext.getContext();

		avatarLoader = new ImageBinder(this, BitmapCacheManager.getThumbnailCache());
		avatarLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
		imageLoader = new ImageBinder(this, BitmapCacheManager.getThumbnailCache());
		imageLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_image_small);
	}

	@Override
	@SuppressLint("ResourceAsColor")
	protected void bindData(Object holder, boolean restoring) {
		TopicFavoriteHolder h = (TopicFavoriteHolder) holder;
		Topic info = (Topic) this.data;
		// Stops when the topic or holder is missing; the cast just above is harmless for null.
		if (this.data == null || h == null) {
			return;
		}

		Context context = AppContext.getContext();


		// A missing creator is treated as removed content: the time is hidden and a fixed title
		// and message replace the topic's own text.
		if (info.creator == null) {
			h.createTime.setVisibility(View.GONE);
			h.title.setText("...");
			h.content.setText(R.string.kt_content_already_removed);
			h.avatar.setImageResource(R.drawable.lanvotec_default_icon_head);
		} else {
			h.createTime.setVisibility(View.VISIBLE);
			h.createTime.setText("" + Tools.formatTime(context, info.createTime * 1000));

			CharSequence content = info.getContent();

			// Preview order is a title that is not blank after trimming, then the topic content,
			// then a bracketed image label. Example: a title of "  " trims to empty, so non-empty
			// content is shown; with no content either, the label is shown.
			if (!TextUtils.isEmpty(info.title) && !TextUtils.isEmpty(info.title.trim())) {
				h.content.setImageText(info.title.trim());
			} else if (!TextUtils.isEmpty(content)) {
				h.content.setImageText(content);
			} else {
				h.content.setImageText("[" + AppContext.getContext().getString(R.string.kt_tip_chattype_image) + "]");
			}

			if (info.creator != null) {
				h.title.setText(info.creator.nickname);

				// The admin tag is bound into the row container from the creator, and the avatar
				// is loaded through the cached avatar binder with the default head placeholder.
				TopicActionHelper.bindAdminTag(AppContext.getContext(), h.container,info.creator,
						false);

				PageUtils.loadImage(info.creator.headUrl, avatarLoader, h.avatar, restoring);

			} else {
				h.tag.setVisibility(View.GONE);
			}

		}






	}

	@Override
	protected Object createViewHolder(View view) {
		return buildHolder(view);
	}

	@Override
	protected void bindListeners(Object holder) {
		TopicFavoriteHolder h = (TopicFavoriteHolder) holder;
		if (h != null) {
			// A new listener is made on each bind. It sends the topic's creator, which is null for
			// removed content.
			h.avatar.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					notifyAction(0, ((Topic) data).creator);
				}
			});

			if (((Topic) data).creator != null) {
				// Only topics with a creator open on a row tap; clearing the listener otherwise
				// stops a recycled row from keeping an earlier topic's handler.
				h.container.setOnClickListener(new ThrottledClickListener() {
					@Override
					public void onThrottledClick(View v) {
						notifyAction(1, data);
					}
				});
			} else {
				h.container.setOnClickListener(null);
			}

			h.container.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					notifyAction(3, data);
					// Returning true consumes the long press, so no click is delivered after it.
					return true;
				}
			});

		}
	}

	protected TopicFavoriteHolder buildHolder(View view) {
		TopicFavoriteHolder holder = new TopicFavoriteHolder();

		Context context = AppContext.getContext();

		holder.avatar = (ImageView) view.findViewById(R.id.kt_item_avatar);

		holder.title = (TextView) view.findViewById(R.id.kt_item_title);
		holder.tag = view.findViewById(R.id.kt_item_tag);
		holder.createTime = (TextView) view.findViewById(R.id.lanvotec_topic_item_create_time);
		holder.content = (KTEmojiText) view.findViewById(R.id.lanvotec_topic_item_content);
		holder.container = (LinearLayout) view.findViewById(R.id.lanvotec_topic_item);

		int imageSize = context.getResources().getDimensionPixelSize(R.dimen.lanvotec_thumbnailimage_wh);

		this.holder = holder;
		return holder;
	}

	@Override
	public void release() {

		// Each field is nulled right after its release, so a second release call skips binders
		// already freed.
		if (avatarLoader != null) {
			avatarLoader.release();
			avatarLoader = null;
		}

		if (imageLoader != null) {
			imageLoader.release();
			imageLoader = null;
		}
		super.release();
	}


	private ImageBinder avatarLoader;
	private ImageBinder imageLoader;
	private TopicFavoriteHolder holder;
	static class TopicFavoriteHolder {
		ImageView avatar;
		TextView title;
		TextView createTime;
		KTEmojiText content;

		View tag;

		LinearLayout container;
	}
}
