/*
 * Shows one user's avatar. The constructor wires an ImageBinder to the shared thumbnail cache with
 * a default head placeholder, createHolder finds the avatar view, and bindData loads the model's
 * headUrl into it.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.ImageView;

import com.lanvotec.util.bitmap.BitmapLoader;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;

public class FriendsAdderAdapter extends ListItem {

	public FriendsAdderAdapter(UserModel model) {
		this.layoutId = R.layout.lanvotec_adapter_item_friends_adder;
		this.data = model;
		BitmapLoader thumbCache =  BitmapCacheManager.getInstance().getThumbnailCache();
		imageBinder = new ImageBinder(this, thumbCache);
		imageBinder.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
	}

	@Override
	protected void bindData(Object viewHolder, boolean sync) {
		Holder holder = (Holder)viewHolder;
		// Without a model or a holder, nothing is loaded.
		if(data != null && holder != null) {
			  PageUtils.loadImage(((UserModel) data).headUrl, imageBinder, holder.avatar, sync);
		}
	}

	@Override
	protected Object createViewHolder(View view) {
		return createHolder(view);
	}

	protected Holder createHolder(View view) {
		Holder h = new Holder();
		h.avatar = (ImageView) view.findViewById(R.id.kt_item_avatar);
		return h;
	}
	static class Holder{
		ImageView avatar;
	}
}
