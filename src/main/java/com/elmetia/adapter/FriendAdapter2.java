/*
 * Shows one authorized user as a list row: the constructor picks the row layout, stores the user
 * and sets up image binders on the thumbnail cache, bindData loads the user's head image through
 * the main binder, and createHolder finds the avatar view and pads the info layout. Besides the
 * main binder, one extra binder is made per authorized game, capped at three, and release frees
 * these before handing off to the base class.
 */
package com.elmetia.adapter;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.AuthorizedUser;
import com.elmetia.sdk.R;

public class FriendAdapter2 extends ListItem {

	private ImageBinder avatarLoaders[];

	protected class FriendHolder  {
		ImageView avatar;
	}

	public FriendAdapter2(AuthorizedUser user) {
		this.layoutId = R.layout.lanvotec_strong_adapter_item_friend;
		this.data = user;

		// Example: a user with 5 authorized games gives c = 5 and max = 3; a null game list gives
		// 0 and an empty array, so release then loops zero times.
		int c = user.authorizedGames == null ? 0 : user.authorizedGames.size();
		int max = c > 3 ? 3 : c;

		imageBinder = new ImageBinder(this, BitmapCacheManager.getInstance().getThumbnailCache());

		avatarLoaders = new ImageBinder[max];
		for (int i = 0; i < max; i++) {
			avatarLoaders[i] = new ImageBinder(this, BitmapCacheManager.getInstance().getThumbnailCache());
		}
		imageBinder.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
	}

	@Override
	protected void bindData(Object vh, boolean isSwipeing) {
		final FriendHolder holder = (FriendHolder) vh;
		if (data != null && holder != null) {

			AuthorizedUser user = (AuthorizedUser) data;
			PageUtils.loadImage(user.headUrl, imageBinder, holder.avatar, isSwipeing);
		}
	}

	@Override
	protected Object createViewHolder(View view) {
		return createHolder(view);
	}

	protected FriendHolder createHolder(View view) {
		FriendHolder holder = new FriendHolder();
		
		View divider = view.findViewById(R.id.lanvotec_strong_friend_info_layout);
		Resources res = AppContext.getContext().getResources();
		// Only the right padding is set, to the small list spacing in pixels; the other three
		// sides are zeroed.
		int right = res.getDimensionPixelSize(R.dimen.lanvotec_user_listview_spacing_small);
		divider.setPadding(0, 0, right, 0);
		
		holder.avatar = (ImageView) view.findViewById(R.id.kt_item_avatar);
		return holder;
	}

	@Override
	public void release() {
		 if (avatarLoaders != null) {
			 ImageBinder[] loaders = avatarLoaders;
			 int count = loaders.length;
			 for (int i = 0; i < count; ++i) {
				 ImageBinder loader = loaders[i];
				 loader.release();
			 }
			 // Clearing the array makes a second release call skip the loop.
			 avatarLoaders = null;
		 }

		 super.release();
	}
}
