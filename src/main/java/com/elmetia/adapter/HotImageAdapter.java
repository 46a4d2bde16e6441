/*
 * Shows one topic as a grid tile with its content image, the creator's avatar and a title line.
 * createViewHolder sizes the tile from the screen body width and orientation, bindData fills the
 * views each time the row is bound, and bindListeners sends action 3002 with the topic when the
 * image is tapped. The content image is loaded with a url tag check so a recycled view keeps only
 * the image for its current topic; the avatar goes through an image binder on the thumbnail cache,
 * and release frees both binders held in fields.
 */
package com.elmetia.adapter;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanvotec.util.bitmap.ImageLoadListener;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ScreenLayout;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.Topic;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTEmojiText;

public class HotImageAdapter extends ListItem {

	static class HotImageHolder {
		public ImageView image;
		public ImageView avatar;
		public KTEmojiText message;
		public RelativeLayout layout;
		public View root;
	}

	private ImageBinder avatarLoader;
	private ImageBinder imageLoader;

	public HotImageAdapter(Topic item, ActionListener listener) {
		super();
		this.layoutId = R.layout.lanvotec_hot_item_image_sub_layout;
		setActionListener(listener);
		this.data = item;
		imageLoader = new ImageBinder(this, BitmapCacheManager.getInstance().getNormalCache());
	}

	@Override
	protected void bindData(Object vh, boolean isSwipeing) {
		final HotImageHolder holder = (HotImageHolder) vh;
		final Topic topic = (Topic) data;
		if (topic != null) {
			if (!TextUtils.isEmpty(topic.url)) {
				String url = Tools.getThumbnailUrl(topic.url, ImageConfig.CONTENT_SIZE, ImageConfig.CONTENT_SIZE);
				// The content image goes straight to the normal cache, not through imageLoader,
				// and the callback writes to the holder only if the view still shows this url.
				holder.image.setTag(url);
				// Clearing the bitmap stops a recycled view from showing the previous topic's
				// picture while the new one loads.
				holder.image.setImageBitmap(null);
				BitmapCacheManager.getNormalCache().load(url, new ImageLoadListener() {

					@Override
					public void onLoadStarted(String url) {
					}

					@Override
					public void onLoadFinished(String url, Bitmap bmp) {
						if (bmp != null && url != null && url.equals(holder.image.getTag())) {
							holder.image.setImageBitmap(bmp);
						}
					}
				});
			} else {
				// Resetting the tag to null makes any load still running for an earlier url fail
				// the tag check, and the opaque dark grey fill stands in for the missing picture.
				holder.image.setTag(null);
				holder.image.setImageBitmap(null);
				holder.image.setBackgroundColor(0xff242424);

			}

			// A new binder is made on every bind and stored in the field, where release later
			// finds it; a missing creator passes a null url to PageUtils.loadImage.
			avatarLoader = new ImageBinder(holder.avatar, BitmapCacheManager.getInstance().getThumbnailCache());
			PageUtils.loadImage(topic.creator != null ? topic.creator.headUrl : null, avatarLoader, holder.avatar, isSwipeing);

			// Falls back to the topic's content text when the title is empty or null.
			if (!TextUtils.isEmpty(topic.title)) {
				holder.message.setImageText(topic.title);
			} else {
				holder.message.setImageText(topic.getContent());
			}
		}
	}

	@Override
	protected Object createViewHolder(View view) {
		HotImageHolder holder = new HotImageHolder();
		holder.root = view;
		holder.image = (ImageView) view.findViewById(R.id.lanvotec_hot_item_image);
		holder.avatar = (ImageView) view.findViewById(R.id.kt_item_avatar);
		holder.message = (KTEmojiText) view.findViewById(R.id.lanvotec_hot_item_image_msg);

		holder.layout = (RelativeLayout) view.findViewById(R.id.lanvotec_hot_item_image_layout);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		int space = AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.kt_content_padding);
		// Two tiles fit side by side with three gaps: for example, a 1080 px body and 30 px
		// padding give (1080 - 90) / 2 = 495 px.
		param.width = (ScreenLayout.bodyRect.width() - space * 3) / 2;

		boolean isLand = AppContext.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Height is width divided by scale: landscape gives 495 / 1.5 = 330 px, portrait gives 495
		// / 0.6666667 = 742 px after truncation to int.
		float scale = isLand ? 1.5f : 0.6666667f;
		param.height = (int) (param.width / scale);

		holder.layout.setLayoutParams(param);

		return holder;
	}

	@Override
	protected void bindListeners(Object vh) {
		final HotImageHolder holder = (HotImageHolder) vh;
		holder.image.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				notifyAction(3002, data);
			}

		});
	}

	@Override
	public void release() {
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

}
