/*
 * Binds a Game to a row showing its thumbnail icon and a marker bar. onAction type 1 sets the bar
 * flag from the id, and the next bindData applies it. Hiding uses INVISIBLE rather than GONE, so
 * the row keeps its layout either way. Each bind creates a new ImageBinder for the icon, using the
 * configured icon size for the thumbnail URL.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.ImageView;

import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.Game;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;

public class SecureAuthAdapter extends ListItem {

	private boolean barVisible;
	
	public SecureAuthAdapter(Game data) {
		layoutId = R.layout.lanvotec_secure_authentication_item_layout;
		this.data = data;
	}

	@Override
	public void onAction(int type, int id, Object data) {
		super.onAction(type, id, data);
		// The superclass sees every action first. Here only type 1 matters: id 3 shows the bar,
		// while id 0 or -1 hides it.
		switch (type) {
		case 1:
			barVisible = id > 0;
			break;
		}
	}

	@Override
	protected void bindData(Object holder, boolean restoring) {

		SecureAuthHolder h = (SecureAuthHolder) holder;
		ImageBinder loader = new ImageBinder(
				h.gameIcon,
				BitmapCacheManager.getThumbnailCache());
		loader.displayImage(Tools.getThumbnailUrl(((Game) this.data).iconUrl, ImageConfig.iconSize, ImageConfig.iconSize),
				h.gameIcon);

		h.bar.setVisibility(barVisible ? View.VISIBLE : View.INVISIBLE);

	}

	@Override
	protected Object createViewHolder(View view) {
		return buildHolder(view);
	}

	protected SecureAuthHolder buildHolder(View view) {
		SecureAuthHolder holder = new SecureAuthHolder();
		holder.gameIcon = (ImageView) view
				.findViewById(R.id.lanvotec_secure_authentication_gameicon);
		holder.bar = (ImageView) view
				.findViewById(R.id.lanvotec_secure_authentication_bar);
		return holder;
	}

	class SecureAuthHolder {
		ImageView gameIcon;
		ImageView bar;
	}

}
