/*
 * Shows one game as a list row with a rounded cover image: createHolder finds the cover view and
 * rounds its corners, and bindData loads the game's icon as a square thumbnail into it. The image
 * binder is made lazily on the first bind, owned by that first cover view, and reused for every
 * later bind.
 */
package com.elmetia.adapter;

import android.text.TextUtils;
import android.view.View;

import com.lanvotec.util.SysUtils;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.Game;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTRoundRectImageView;

public class HotGameAdapter2 extends ListItem {

	static class HotGameHolder {
		KTRoundRectImageView cover;
	}

	public HotGameAdapter2(Game game) {
		super();
		this.layoutId = R.layout.lanvotec_hot_item_game_layout;
		this.data = game;
	}

	@Override
	protected void bindData(Object vh, boolean isSwipeing) {
		HotGameHolder holder = (HotGameHolder) vh;
		if (data != null && holder != null) {
			if (imageBinder == null) {
				imageBinder = new ImageBinder(holder.cover, BitmapCacheManager.getInstance().getThumbnailCache());
				imageBinder.setPlaceholderResId(R.drawable.lanvotec_default_icon_app);
			}

			// With an empty or null iconUrl no load is started and the cover is left untouched.
			if (!TextUtils.isEmpty(((Game) data).iconUrl)) {
				String url = Tools.getThumbnailUrl(((Game) data).iconUrl, ImageConfig.iconSize, ImageConfig.iconSize);
				imageBinder.displayImage(url, holder.cover, !isSwipeing);
			}

		}
	}

	@Override
	protected Object createViewHolder(View view) {
		return createHolder(view);
	}

	protected HotGameHolder createHolder(View view) {
		HotGameHolder holder = new HotGameHolder();
		holder.cover = (KTRoundRectImageView) view.findViewById(R.id.lanvotec_hot_item_player_iv);
		// 4 dp is converted to pixels for the current screen density before it is used as the
		// corner radius.
		holder.cover.setRadius(SysUtils.dipToPx(AppContext.getContext(), 4.0F));
		return holder;
	}
}
