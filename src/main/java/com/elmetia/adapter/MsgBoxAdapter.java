/*
 * Shows one notification message as a row with icon, title, content, time and an optional action
 * button. getActionType turns the message type into a code from 0 to 6, which bindData uses to
 * show or hide the button and bindListeners maps to the action id sent on a tap. Long content is
 * first capped at ten lines and a pre-draw check reveals a more link; tapping it expands the text
 * and records that in the message's pinned and priority fields so later binds keep it open. When
 * onAction receives action 1 the message is marked claimed and the list refreshed.
 */
package com.elmetia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.NotificationMessage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;
import com.elmetia.widget.TouchListener;

public class MsgBoxAdapter extends ListItem {

	static class MsgBoxHolder {
		ImageView icon;
		TextView title;
		TextView content;
		TextView time;
		TextView action;
		TextView moreText;
		View root;
	}

	public MsgBoxAdapter(ActionListener actionListener, NotificationMessage msg) {
		super();
		layoutId = R.layout.lanvotec_adapter_item_msgbox;
		setActionListener(actionListener);
		data = msg;

		imageBinder = new ImageBinder(this, BitmapCacheManager.getThumbnailCache());
		imageBinder.setPlaceholderResId(R.drawable.lanvotec_default_icon_app);
	}

	/**
	 * Unknown types map to 0, as does a notification without a download url, and code 0 hides the
	 * action button.
	 */
	private int getActionType() {
		NotificationMessage msg = (NotificationMessage) data;
		if ("reward".equals(msg.type)) {
			return 1;
		} else if ("notification".equals(msg.type)) {
			return TextUtils.isEmpty(msg.downloadUrl) ? 0 : 2;
		} else if ("invite".equals(msg.type)) {
			return 3;
		} else if ("deeplink".equals(msg.type)) {
			return 4;
		} else if ("gotopic".equals(msg.type)) {
			return 5;
		} else if ("gocollection".equals(msg.type)) {
			return 6;
		} else {
			return 0;
		}
	}

	/**
	 * Status "2" is what bindData reads as already rewarded, so the refresh redraws the button
	 * disabled with the claimed label.
	 */
	private void markClaimed() {
		NotificationMessage msg = (NotificationMessage) data;
		msg.status = "2";
		getItemAdapter().refresh();
	}

	/**
	 * Maps the ideographic space U+3000 to an ASCII space and shifts U+FF01 to U+FF5E down by
	 * 65248 to U+0021 to U+007E; for example 'Ａ' (65313) becomes 'A' (65). s must not be null.
	 */
	public String toHalfWidth(String s) {
		char c[] = s.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 12288) {// Full width space
				c[i] = ' ';
			} else if (c[i] > 65280 && c[i] < 65375) {// Full width character
				c[i] = (char) (c[i] - 65248);
			}
		}
		return new String(c);
	}

	@Override
	public void onAction(int actionId, int type, Object data) {
		switch (actionId) {
		case 1:
			markClaimed();
			break;
		}
	}

	@Override
	protected void bindData(Object vh, boolean isSwipeing) {
		final NotificationMessage msg = (NotificationMessage) data;
		final MsgBoxHolder holder = (MsgBoxHolder) vh;
		if (data != null && holder != null) {

			Context ctx = AppContext.getContext();
			if (TextUtils.isEmpty(msg.iconUrl)) {
				holder.icon.setVisibility(View.GONE);
			} else {
				String url = Tools.getThumbnailUrl(msg.iconUrl, 120, 120);
				imageBinder.displayImage(url, holder.icon, !isSwipeing);
				holder.icon.setVisibility(View.VISIBLE);
			}

			holder.title.setText("" + msg.title);
			holder.content.setText(toHalfWidth(msg.content));
			// Only status "0" draws title, content and time enabled; any other status, including
			// the claimed "2", draws them disabled.
			boolean read = msg.status.equals("0");

			holder.title.setEnabled(read);
			holder.content.setEnabled(read);

			// createTime is in seconds; multiplying by 1000L gives milliseconds in long arithmetic
			// so large values do not overflow int.
			holder.time.setText(Tools.formatTime(ctx, msg.createTime * 1000L));
			holder.time.setEnabled(read);

			// Unpinned content is capped at ten lines, the same count the pre-draw check tests;
			// pinned content uses priority as its line limit, which the more link sets to
			// Integer.MAX_VALUE.
			if (!msg.pinned) {
				holder.content.setMaxLines(10);
				holder.moreText.setVisibility(View.GONE);
			} else {
				holder.content.setMaxLines(msg.priority);
				holder.moreText.setVisibility(View.GONE);
			}

			int action = getActionType();
			if (action != 0) {
				holder.action.setVisibility(View.VISIBLE);
				holder.action.setEnabled(true);
			} else {
				holder.action.setVisibility(View.GONE);
			}

			int textId = R.string.kt_go;
			switch (action) {
			case 1:// reward
				boolean rewarded = "2".equals(msg.status);
				holder.action.setEnabled(!rewarded);
				textId = rewarded ? R.string.kt_claimed : R.string.kt_claim;
				break;
			}
			holder.action.setText(textId);
		}
	}

	@Override
	protected boolean isValidHolder(Object holder) {
		return holder != null && (holder instanceof MsgBoxHolder);
	}

	@Override
	protected Object createViewHolder(View view) {
		return createHolder(view);
	}

	@Override
	protected void bindListeners(Object vh) {
		final NotificationMessage msg = (NotificationMessage) data;
		final MsgBoxHolder holder = (MsgBoxHolder) vh;
		if (holder != null) {
			holder.action.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					// Codes map to action ids as 1 to 4, 2 and 3 to 3, 4 to 5, 5 to 7 and 6 to 8;
					// code 0 sends nothing.
					switch (getActionType()) {
					case 1:
						notifyAction(4, data);
						break;
					case 2:
					case 3:
						notifyAction(3, data);
						break;
					case 4:
						notifyAction(5, data);
						break;
					case 5:
						notifyAction(7, data);
						break;
					case 6:
						notifyAction(8, data);
						break;
					}
				}
			});
			holder.action.setOnTouchListener(new TouchListener());

			holder.icon.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					notifyAction(0, data);
				}
			});

			holder.root.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// Returning false leaves the long click unconsumed.
					notifyAction(6, data);
					return false;
				}
			});
			
			
			holder.content.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {
					Log.v("", "OnPreDrawListener.onPreDraw");
					// Removing itself first makes the check run for only one draw per
					// bindListeners call; returning true lets that draw go ahead.
					holder.content.getViewTreeObserver().removeOnPreDrawListener(this);
					if (data != null) {
						int width = holder.content.getWidth();
						int lines = holder.content.getLineCount();
						float contentWidth = holder.content.getPaint().measureText(holder.content.getText().toString());
						// Reaching ten lines means the text may be cut by the limit set in
						// bindData, so the more link is shown.
						if (!msg.pinned && lines >= 10) {
							holder.moreText.setVisibility(View.VISIBLE);
							holder.moreText.setOnClickListener(new ThrottledClickListener() {

								@Override
								public void onThrottledClick(View v) {
									if (holder.moreText.getVisibility() == View.VISIBLE) {
										holder.content.setMaxLines(Integer.MAX_VALUE);
										holder.moreText.setVisibility(View.GONE);
										msg.pinned = true;
										msg.priority = Integer.MAX_VALUE;
									}
								}
							});
						} else {
							holder.moreText.setVisibility(View.GONE);
						}
					}
					return true;
				}
			});

		}
	}

	protected MsgBoxHolder createHolder(View view) {
		MsgBoxHolder holder = new MsgBoxHolder();
		holder.icon = (ImageView) view.findViewById(R.id.kt_item_icon);
		holder.title = (TextView) view.findViewById(R.id.kt_item_title);
		holder.content = (TextView) view.findViewById(R.id.kt_item_content);
		holder.time = (TextView) view.findViewById(R.id.kt_item_time);
		holder.action = (TextView) view.findViewById(R.id.kt_action);
		holder.moreText = (TextView) view.findViewById(R.id.lanvotec_msgbox_more_textview);
		holder.root = view;
		return holder;
	}

}
