/*
 * Shows one user as a square avatar tile in a grid. The constructor sets up a thumbnail-cache
 * ImageBinder, and createHolder sizes the tile from the screen width. bindData loads the avatar at
 * avatar size, and bindListeners sends action 0 with the whole UserModel when the avatar is
 * tapped.
 */
package com.elmetia.adapter;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.lanvotec.util.bitmap.BitmapLoader;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ScreenLayout;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;

public class UserItemAdapter extends ListItem{
	private View.OnClickListener headClickListener;

	public UserItemAdapter(ActionListener listener, UserModel model) {
		layoutId = R.layout.lanvotec_users_item_layout;
		setActionListener(listener);
		this.data = model;
		BitmapLoader thumbCache =  BitmapCacheManager.getInstance().getThumbnailCache();
		imageBinder = new ImageBinder(this, thumbCache);
		imageBinder.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
	}
	/**
	 * The listener is created on first use and reused on every later bind, so rebinding allocates
	 * no new listener.
	 */
	private View.OnClickListener getClickListener(){
		if(headClickListener == null){
			headClickListener = new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
						notifyAction(0, data);
				}
			};
		}
		return headClickListener;
	}
	@Override
	protected void bindData(Object viewHolder, boolean sync) {
		Holder holder = (Holder)viewHolder;
		if(data != null){
			PageUtils.loadImageWithSize(((UserModel) data).headUrl, imageBinder, holder.head, sync, ImageConfig.avatarSize);
		}
	}

	@Override
	protected Object createViewHolder(View view) {
		return createHolder(view);
	}

	@Override
	protected void bindListeners(Object viewHolder) {
		Holder holder = (Holder)viewHolder;
		holder.head.setOnClickListener(getClickListener());
	}


	protected Holder createHolder(View view) {
		Holder h = new Holder();
		h.head = (ImageView) view.findViewById(R.id.lanvotec_users_head_id);
		int bodyWidth = ScreenLayout.bodyRect.width();
		Resources r = AppContext.getContext().getResources();
		// Uses five columns in portrait and seven in landscape.
		int columns = 5;
		int columnSpace = r.getDimensionPixelSize(R.dimen.kt_default_grid_space);
		boolean landscape = r.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if(landscape){
			columns = 7;
		}
		int sidePadding = r.getDimensionPixelSize(R.dimen.kt_content_padding)  * 2;
		// Takes the width left after both side paddings and the gaps between columns and splits it
		// evenly. For example, a body of 1080 with padding 16 per side and gap 8 in portrait gives
		// (1080 - 32 - 32) / 5 = 203, with the remainder dropped by integer division.
		int itemWidth = (bodyWidth - sidePadding - columnSpace * (columns - 1)) / columns;
		// Using the same value for width and height keeps the tile square.
		AbsListView.LayoutParams para = new AbsListView.LayoutParams(itemWidth, itemWidth);
		h.head.setLayoutParams(para);
		return h;
	}
	static class Holder{
		ImageView head;
	}
}
