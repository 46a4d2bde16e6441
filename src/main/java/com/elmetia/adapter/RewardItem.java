/*
 * Shows a reward as a row with a rounded icon, its name and a quantity. Its one image binder
 * targets this item and rounds the corners of each bitmap it shows. bindData either loads the icon
 * or falls back to a drawable, then sets the texts. No click handling is attached.
 */
package com.elmetia.adapter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapLoader;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.image.ImageBinder;
import com.elmetia.open.KTRewardItem;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;

/**
 * ListItem that shows a single KTRewardItem.
 **/
@SuppressLint("NewApi")
public class RewardItem extends ListItem {

	static class RewardHolder {
		ImageView icon;
		TextView name;
		TextView value;
	}
	public RewardItem(KTRewardItem KTRewardItem) {
		this.layoutId=R.layout.lanvotec_adapter_item_redemption;
		data=KTRewardItem;
		BitmapLoader bitmapLoader = BitmapCacheManager.getInstance().getThumbnailCache();
		// Each loaded bitmap is rounded with radius 7 before it is shown, so cached originals pass
		// through the rounding at display time.
		imageBinder = new ImageBinder(this, bitmapLoader) {
			@Override
			protected void showBitmap(View holder, Bitmap bitmap, String key) {
				super.showBitmap(holder, BitmapUtil.roundCorners(bitmap, 7), key);
			}
		};
	}

	@Override
	protected void bindData(Object holder, boolean fling) {
		RewardHolder h = (RewardHolder) holder;
		KTRewardItem item = (KTRewardItem) data;
		// A null or empty icon URL skips loading and shows the local corner background instead.
		if(item.getIcon()!=null && !("".equals(item.getIcon()))){
			// The URL is resized to a square iconSize, and the last argument is false while the
			// list is flinging.
			imageBinder.displayImage(Tools.getThumbnailUrl(item.getIcon(), ImageConfig.iconSize, ImageConfig.iconSize),
									 h.icon, !fling);
		} else {
			h.icon.setImageResource(R.drawable.lanvotec_corner_bg_white_dx);
		}

		h.name.setText(item.getName());
		// The quantity is prefixed with x, so a value of 3 shows as "x3".
		h.value.setText("x" + item.getValue());
	}

	protected Object createHolder(View convertView) {
		return createViewHolder(convertView);
	}

	protected RewardHolder createViewHolder(View view) {
		RewardHolder holder = new RewardHolder();
		holder.icon = (ImageView) view.findViewById(R.id.kt_item_icon);
		holder.name = (TextView) view.findViewById(R.id.kt_item_name);
		holder.value = (TextView) view.findViewById(R.id.kt_item_value);
		return holder;
	}
}
