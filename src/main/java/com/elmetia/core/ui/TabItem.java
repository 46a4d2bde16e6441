/*
 * One tab: an indicator view inflated from the app's activity, with an optional icon and a
 * new-message badge, tied to a LifecycleController. Selection lives in the view's selected flag;
 * setSelected resumes or pauses the controller, and setTitle starts it. A click on an unselected
 * tab selects it through its group. release unlinks everything, after which isSelected has no view
 * to read.
 */
package com.elmetia.core.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.elmetia.core.AppContext;
import com.elmetia.sdk.R;

public class TabItem {
	private View itemView;

	private LifecycleController listener;

	private int id;

	private int iconRes;

	boolean hasNewMessage;

	TabGroup group;

	public TabItem(int iconRes, LifecycleController listener) {
		this.iconRes = iconRes;
		this.listener = listener;
		this.inflateView();
	}

	View inflateView() {
		if (itemView == null) {
			itemView = ((Activity) AppContext.getContext()).getLayoutInflater().inflate(R.layout.lanvotec_tabindicator, null);
			// An icon resource of 0 keeps the layout's own image.
			if (iconRes != 0) {
				ImageView icon = (ImageView) itemView.findViewById(R.id.kt_icon);
				icon.setImageResource(iconRes);
			}
			itemView.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					// Taps on the already selected tab are dropped, so the controller is not
					// started again.
					if (v == itemView && !isSelected()) {
						if (group != null) {
							group.selectItem(TabItem.this, "navigation");
						}
					}
				}
			});
		}
		return itemView;
	}

	public void setId(int id) {
		this.id = id;
		if (itemView != null) {
			itemView.setId(this.id);
		}
	}

	public void setTitle(String title) {
		if (listener != null) {
			listener.start(title);
		}
	}

	public void setHasNewMessage(boolean hasNewMessage) {
		this.hasNewMessage = hasNewMessage;
		if (itemView != null) {
			View view = itemView.findViewById(R.id.kt_newmsg);
			view.setVisibility(hasNewMessage ? View.VISIBLE : View.GONE);
		}
	}

	View getView() {
		return itemView;
	}

	void setSelected(boolean selected) {
		// onSelectStart fires only on a change from unselected to selected, or when there is no
		// view to compare.
		if (selected && (itemView == null || !itemView.isSelected())) {
			onSelectStart();
		}
		if (itemView != null) {
			itemView.setSelected(selected);
		}
		if (listener != null) {
			if (selected) {
				listener.resume();
			} else {
				listener.pause();
			}
		}
	}

	public ImageView getIconView() {
		if (itemView != null) {
			return (ImageView) itemView.findViewById(R.id.kt_icon);
		}
		return null;
	}

	public void release() {
		if (itemView != null) {
			itemView.setOnClickListener(null);
			itemView = null;
		}
		if (listener != null) {
			listener.destroy();
			listener = null;
		}
		group = null;
	}

	protected void onSelectStart() {

	}

	public boolean isSelected() {
		return itemView.isSelected();
	}

	public int getId() {
		return id;
	}
}
