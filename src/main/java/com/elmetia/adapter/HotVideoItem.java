/*
 * Builds one tile of a two-column grid for a video topic: a cover thumbnail, the creator's avatar,
 * a caption and a play count. createViewHolder sizes the tile and its cover from the screen width,
 * so all tiles share one size. bindData loads the cover asynchronously and shows the play logo
 * only when there is no thumbnail. A throttled tap on the cover reports action 2002 with the
 * topic, and release frees both image binders.
 */
package com.elmetia.adapter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapLoader;
import com.lanvotec.util.bitmap.ImageLoadListener;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ScreenLayout;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageBinder;
import com.elmetia.model.Topic;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTEmojiText;

public class HotVideoItem extends ListItem {

	static class HotVideoHolder {
		public View	 root;
		public ImageView cover, playLogo;
		public View coverBg;
		public ImageView	 avatar;
		public KTEmojiText message;
		public TextView	 playNum;
	}

	/**
	 * Replaced on every bind, so only the binder from the latest bind is released.
	 */
	private ImageBinder avatarLoader;
	/**
	 * Made in the constructor with this item as its target and the normal-size cache.
	 */
	private ImageBinder videoLoader;

	public HotVideoItem(Topic topic, ActionListener listener) {
		layoutId = R.layout.lanvotec_hot_item_video_sub_layout;
		setActionListener(listener);
		data = topic;
		BitmapLoader imageLoader=BitmapCacheManager.getInstance().getNormalCache();
		videoLoader = new ImageBinder(this, imageLoader);
	}

	@Override
	protected void bindData(final Object holder, boolean fling) {
		final HotVideoHolder h = (HotVideoHolder) holder;
		final Topic topic = (Topic) data;
		if (topic != null) {


			// When a thumbnail exists the logo is hidden and the cover is requested at a square
			// thumbnailSize.
			if (!TextUtils.isEmpty(topic.styleData.getThumbnail())) {
				h.playLogo.setVisibility(View.GONE);
				BitmapLoader bitmapLoader=BitmapCacheManager.getNormalCache();
				final String coverUrl = Tools.getThumbnailUrl(topic.styleData.getThumbnail(), ImageConfig.thumbnailSize, ImageConfig.thumbnailSize);
				// The old bitmap is cleared before loading, so a recycled view never shows the
				// previous topic's cover while it waits.
				h.cover.setImageBitmap(null);
				// The URL stored in the view's tag records which request the view currently
				// expects.
				h.cover.setTag(R.id.lanvotec_hot_item_image, coverUrl);
				bitmapLoader.load(coverUrl,
								  new ImageLoadListener() {
									  @Override
									  public void onLoadStarted(String url) {

									  }

									  @Override
									  public void onLoadFinished(String url, Bitmap bitmap) {
										  // A recycled view may be rebound before this load
										  // finishes. The bitmap is applied only if the tag still
										  // holds this URL, so a late result for an earlier topic
										  // is dropped.
										  if (bitmap != null && coverUrl.equals(h.cover.getTag(R.id.lanvotec_hot_item_image))) {
											  h.cover.setImageBitmap(bitmap);
										  }
									  }
								  });
			} else {
				// Clearing the tag keeps any pending cover load from matching, so it cannot paint
				// over this tile.
				h.cover.setTag(R.id.lanvotec_hot_item_image, null);
				h.cover.setImageBitmap(null);
				h.playLogo.setVisibility(View.VISIBLE);
				// Opaque dark grey fills the empty cover behind the play logo.
				h.cover.setBackgroundColor(0xff242424);
			}


			BitmapLoader imageLoader=BitmapCacheManager.getInstance().getThumbnailCache();
			avatarLoader = new ImageBinder(h.avatar, imageLoader);
			// Without a creator the default avatar is shown.
			PageUtils.loadImage(topic.creator != null ? topic.creator.headUrl : null, avatarLoader, h.avatar, fling);

			if (!TextUtils.isEmpty(topic.content)) {
				h.message.setImageText(topic.content);
			} else {
				h.message.setImageText(topic.getContent());
			}
			// The play count comes from styleValue, not from a reply count.
			h.playNum.setText(Tools.formatCount(topic.styleValue));
		}
	}

	protected Object createHolder(View convertView) {
		return createViewHolder(convertView);
	}

	@Override
	protected void bindListeners(Object holder) {
		HotVideoHolder h = (HotVideoHolder) holder;
		h.cover.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				notifyAction(2002, data);
			}
		});
	}

	protected HotVideoHolder createViewHolder(View convertView) {
		HotVideoHolder holder = new HotVideoHolder();
		holder.cover = (ImageView) convertView.findViewById(R.id.lanvotec_hot_item_image);
		holder.playLogo = (ImageView) convertView.findViewById(R.id.lanvotec_hot_item_image_logo);
		holder.coverBg = convertView.findViewById(R.id.lanvotec_hot_item_image_bg);
		holder.root = convertView;
		holder.avatar = (ImageView) convertView.findViewById(R.id.kt_item_avatar);
		holder.message = (KTEmojiText) convertView.findViewById(R.id.lanvotec_hot_item_image_msg);
		holder.playNum = (TextView) convertView.findViewById(R.id.lanvotec_hot_item_video_playnum);
		ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		Resources r = AppContext.getContext().getResources();
		// Two columns with three gaps (left, middle, right). For example, a body width of 1080 and
		// padding of 30 give (1080 - 90) / 2 = 495.
		params.width = (ScreenLayout.bodyRect.width() - r.getDimensionPixelSize(R.dimen.lanvotec_layout_paddingLeft) * 3) / 2;
		holder.root.setLayoutParams(params);

		// Multiplying before dividing keeps integer precision. With resource values 3 and 4 and a
		// width of 495, h = 3 * 495 / 4 = 371.
		int h = r.getInteger(R.integer.kt_hot_image_short) * params.width / r.getInteger(R.integer.kt_hot_image_long);

		RelativeLayout.LayoutParams coverParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
																			  RelativeLayout.LayoutParams.MATCH_PARENT);
		// The cover is shorter than the tile by the video padding and sits at its bottom, so the
		// space above it stays free.
		coverParams.height = h - r.getDimensionPixelSize(R.dimen.lanvotec_home_hot_video_padding);
		coverParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		holder.cover.setLayoutParams(coverParams);
		// The cover and its background share one params object, so they always line up exactly.
		holder.coverBg.setLayoutParams(coverParams);

		return holder;
	}



	@Override
	public void release() {
		if (avatarLoader != null) {
			avatarLoader.release();
			avatarLoader = null;
		}
		if (videoLoader != null) {
			videoLoader.release();
			videoLoader = null;
		}
		super.release();
	}

}
