/*
 * Shows one user in an invite list with a checkbox for picking them. Selection lives in the public
 * checked field and invited status in a private flag; tapping the row or the checkbox toggles
 * checked and tells the listener with action 0 (picked) or 1 (unpicked), passing this item. Once
 * onAction receives action 1 the user counts as invited, and later binds show the box ticked but
 * disabled, clear checked and show the invited status text.
 */
package com.elmetia.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;

public class InviteUserAdapter extends ListItem {

	static class InviteUserHolder {
		ImageView avatar;
		ImageView gender;
		TextView title;
		TextView status;
		TextView username;
		CheckBox check;
		View root;

	}

	/**
	 * 是否选择
	 */
	public boolean checked;

	/**
	 * 是否已经邀请
	 */
	private boolean invited;

	/**
	 * The listener is set before notifyAction so a user passed in already checked is reported as
	 * picked at once.
	 */
	public InviteUserAdapter(ActionListener actionListener, UserModel u, boolean check) {
		super();
		this.layoutId = R.layout.lanvotec_adapter_item_inviteuser;
		setActionListener(actionListener);
		this.data = u;

		imageBinder = new ImageBinder(this, BitmapCacheManager.getInstance().getThumbnailCache());

		imageBinder.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);

		this.checked = check;
		if (check) {
			notifyAction(0, this);
		}
	}

	@Override
	public void onAction(int actionId, int type, Object data) {
		switch (actionId) {
		case 1:
			this.invited = true;
			break;
		}
	}

	@Override
	protected void bindData(Object vh, boolean isSwipeing) {
		final UserModel u = (UserModel) data;
		final InviteUserHolder holder = (InviteUserHolder) vh;

		if (invited) {
			holder.check.setChecked(true);
			this.checked = false;//不再选中后期自动邀请
			holder.check.setEnabled(false);
			holder.check.setClickable(false);
		} else {
			holder.check.setChecked(this.checked);
		}

		if (u != null && holder != null) {
			PageUtils.loadImage(u.headUrl, imageBinder, holder.avatar, isSwipeing);

			// Gender 2 shows the female icon, 1 the male icon, and any other value clears the
			// image with resource 0.
			if (u.gender == 2) {
				holder.gender.setImageResource(R.drawable.lanvotec_female);
			} else if (u.gender == 1) {
				holder.gender.setImageResource(R.drawable.lanvotec_male);
			} else {
				holder.gender.setImageResource(0);
			}

			holder.title.setText(u.nickname);

			if (!TextUtils.isEmpty(u.username)) {
				holder.username.setVisibility(View.VISIBLE);
				// The username label and the username are joined with a tab character.
				holder.username.setText(AppContext.getContext().getString(R.string.kt_field_username) + "\t" + u.username);
			} else {
				holder.username.setVisibility(View.GONE);
			}

			// A null text clears the status line for users not yet invited.
			holder.status.setText(invited ? AppContext.getContext().getString(R.string.kt_invited) : null);
		}

	}

	@Override
	protected Object createViewHolder(View view) {
		return createHolder(view);
	}

	@Override
	protected void bindListeners(Object vh) {
		final InviteUserHolder holder = (InviteUserHolder) vh;
		// Tapping the avatar sends action 2 with the user model rather than with this item.
		holder.avatar.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				notifyAction(2, data);
			}
		});

		// An invited row gets no row click listener; otherwise the checkbox is re-enabled, since
		// bindData disables it for invited users and the view may be reused.
		if (invited) {
			holder.root.setOnClickListener(null);
		} else {
			holder.check.setEnabled(true);
			holder.check.setClickable(true);
			invited = false;
			holder.root.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					if (!invited) {
						holder.check.setEnabled(true);
						holder.check.setClickable(true);
						// The row toggles from what the checkbox currently shows, while the
						// checkbox listener below toggles from the checked field.
						if (holder.check.isChecked()) {
							holder.check.setChecked(false);
							checked = false;
							notifyAction(1, InviteUserAdapter.this);
						} else {
							holder.check.setChecked(true);
							checked = true;
							notifyAction(0, InviteUserAdapter.this);
						}
					}
				}

			});
		}

		holder.check.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				if (!invited) {
					holder.check.setEnabled(true);
					holder.check.setClickable(true);
					if (checked) {
						holder.check.setChecked(false);
						checked = false;
						notifyAction(1, InviteUserAdapter.this);
					} else {
						holder.check.setChecked(true);
						checked = true;
						notifyAction(0, InviteUserAdapter.this);
					}

				}
			}
		});
	}

	protected InviteUserHolder createHolder(View view) {
		InviteUserHolder holder = new InviteUserHolder();
		holder.avatar = (ImageView) view.findViewById(R.id.kt_item_avatar);
		holder.title = (TextView) view.findViewById(R.id.kt_item_title);
		holder.username = (TextView) view.findViewById(R.id.lanvotec_inviteuser_username);

		holder.check = (CheckBox) view.findViewById(R.id.lanvotec_inviteuser_check);

		holder.gender = (ImageView) view.findViewById(R.id.lanvotec_inviteuser_gender);
		holder.status = (TextView) view.findViewById(R.id.lanvotec_inviteuser_status);
		holder.root = view;
		return holder;
	}

}
