/*
 * Shows one locally stored login account as a selectable row with its avatar, nickname and a
 * checkbox. Tapping an unselected row marks it checked and sends action 0 with the account; a tap
 * never deselects, and the item only becomes unchecked when onAction receives action 3. bindData
 * loads the avatar as a thumbnail when the account has a head url and otherwise shows a default
 * head bitmap decoded once per item.
 */
package com.elmetia.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.SsoUser;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;

public class LoginByLocalInfoAdapter extends ListItem {

	static class LoginInfoHolder {
		ImageView avatar;
		TextView title;
		CheckBox check;
		View root;
		
	}
	
	private Bitmap defaultBitmap;
	private boolean checked;
	
	public LoginByLocalInfoAdapter(ActionListener actionListener, SsoUser u, boolean check) {
		super();
		this.layoutId = R.layout.lanvotec_adapter_item_login_by_local_info;
		setActionListener(actionListener);
		this.data = u;
		
		if (imageBinder == null) {
			imageBinder = new ImageBinder(this, BitmapCacheManager.getThumbnailCache());
			imageBinder.setPlaceholderResId(R.drawable.lanvotec_default_icon_app);
		}
		
		this.checked = check;
	}
	
	@Override
	public void onAction(int actionId, int type, Object data) {
		super.onAction(actionId, type, data);
		switch (actionId) {
		case 3:{
			this.checked = false;
			break;
		}
		}
	}
	
	@Override
	protected void bindData(Object vh, boolean isSwipeing) {
		LoginInfoHolder holder = (LoginInfoHolder) vh;
		// bindData reads u.user for both the url and the nickname, so an account held as data also
		// needs its user set.
		SsoUser u = ((SsoUser) data);
		if (data != null && holder != null) {
			
			if (!TextUtils.isEmpty(u.user.headUrl)) {
				String url = Tools.getThumbnailUrl(u.user.headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize);
				imageBinder.displayImage(url, holder.avatar);	
			} else {
				// The decoded bitmap is kept in defaultBitmap so later binds reuse it instead of
				// decoding the resource again; release drops that reference.
				if (defaultBitmap == null) {
					defaultBitmap = BitmapFactory.decodeResource(AppContext.getContext().getResources(), R.drawable.lanvotec_default_icon_head);
				}
				holder.avatar.setImageBitmap(defaultBitmap);
			}
			
			holder.title.setText(u.user.nickname);
			holder.check.setChecked(checked);
		}
	}
	
	@Override
	protected Object createViewHolder(View view) {
		return createHolder(view);		
	}
	
	@Override
	protected void bindListeners(Object vh) {
		final LoginInfoHolder holder = (LoginInfoHolder) vh;
		holder.root.setOnClickListener(new ThrottledClickListener() {
			
			@Override
			public void onThrottledClick(View v) {
				// Only the first tap on an unchecked row notifies; repeated taps do nothing until
				// action 3 clears checked.
				if (!checked) {
					checked = true;
					notifyAction(0, data);
				}
			}
		});
	}
	protected LoginInfoHolder createHolder(View view) {
		LoginInfoHolder holder = new LoginInfoHolder();
		holder.avatar = (ImageView) view.findViewById(R.id.kt_item_avatar);
		holder.title = (TextView) view.findViewById(R.id.kt_item_title);
		
		holder.check = (CheckBox) view.findViewById(R.id.lanvotec_login_check);
		holder.root = view;
		return holder;
	}

	@Override
	public void release() {
		defaultBitmap = null;
		super.release();
	}
	
}
