/*
 * Hosts a text field with an emoji panel and a send button, and measures the soft keyboard to size
 * the panel area. onViewCreated binds the views, registers a global layout listener on the
 * activity's content view and wraps the content container in an ExpressionPanel. showInput focuses
 * the field, raises the keyboard and shows the input layer, while adjustLayout hides the layer and
 * clears the visible flag. The layout listener saves the keyboard height it measures in
 * AppSettings and preferences, and later instances use that height to size the container before
 * the keyboard appears.
 */
package com.elmetia.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.lanvotec.util.PreferenceHelper;
import com.elmetia.core.AppSettings;
import com.elmetia.page.BasePage;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.phonebinding.ProfileSettingPage;
import com.elmetia.sdk.R;
import com.elmetia.widget.ExpressionPanel;

import java.util.HashMap;

public class InputPanel extends BasePage {
	private View inputLayer;

	private ViewGroup contentContainer;

	private EditText inputField;

	private ImageView emojiButton;

	private OnSendListener sendListener;

	private boolean visible;

	private boolean emojiOpened;

	private int maxLength;

	private ExpressionPanel flipper;

	int keyboardOffset;

	public InputPanel(Context context, HashMap<String, Object> params, OnSendListener listener) {
		super(context, null, null);
		this.sendListener = listener;
		if (params != null && params.containsKey("maxLength")) {
			// A missing key leaves maxLength at 0, which bindViews treats as no limit; the value
			// must be an Integer or the cast fails.
			this.maxLength = (Integer) params.get("maxLength");
		}
	}

	private void bindViews(View root) {
		emojiButton = (ImageView) root.findViewById(R.id.kt_sub_replay_input_emoji);
		emojiButton.setSelected(true);
		inputLayer = root.findViewById(R.id.kt_input_layer);
		inputField = (EditText) root.findViewById(R.id.kt_sub_replay_input);
		contentContainer = (ViewGroup) root.findViewById(R.id.kt_sub_replay_sub_content);
		if (maxLength > 0) {
			inputField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		}
	}

	private void updateStatusBarMargin() {
			// the input layer swallows every touch
			inputLayer.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
	}

	@Override
	protected void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);
		this.bindViews(contentView);
		this.updateStatusBarMargin();
		Activity activity = (Activity) this.getContext();
		// This listener instance is the same field removed in onDestroy, so the two calls must
		// stay paired or it keeps firing after the page is gone.
		activity.getWindow().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		flipper = new ExpressionPanel(context, (ViewFlipper) contentContainer);
		if (AppSettings.keyboardHeight > 0) {
			if (this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Sized from a previously measured height minus twice the content top; for example
				// 820 with a top of 24 gives 772.
				contentContainer.getLayoutParams().height = AppSettings.keyboardHeight - (ScreenLayout.contentRect.top << 1);
			}
			// showPanel returns false when no emoji panel is in the flipper yet, and only then is
			// a new one created and pushed, so one panel is reused.
			if (!flipper.showPanel(getContext(), EmojiInputPanel.class, null, null)) {
				EmojiInputPanel p = new EmojiInputPanel(this.getContext(), inputField, 2, 8);
				flipper.push(getContext(), p, null, null);
			}
		}
		this.setSubNavigator(flipper);
		showContentView();
	}

	@Override
	public void onClickedView(View view) {
		int id = view.getId();
		if (id == R.id.kt_sub_replay_input_emoji) {
			if (!flipper.showPanel(getContext(), EmojiInputPanel.class, null, null)) {
				EmojiInputPanel emojiInputPanel = new EmojiInputPanel(getContext(), inputField, 2, 8);
				flipper.push(getContext(), emojiInputPanel, null, null);
			}
			emojiOpened = true;
			// The base version is called instead of this class's override, so the input layer
			// stays shown and visible stays true.
			super.adjustLayout();
		} else if (id == R.id.kt_sub_replay_publish) {
			String text = inputField.getText().toString();
			// Whitespace-only text is ignored; otherwise the trimmed text is sent, so "  hi " goes
			// out as "hi", then the field is cleared and the layer hidden.
			if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(text.trim())) {
				sendListener.onSend(text.trim());
				inputField.setText("");
				this.adjustLayout();
			}
		}
	}

	@Override
	protected void onConfigReady(PageConfig cfg) {
		super.onConfigReady(cfg);
		cfg.layoutRes = R.layout.kt_soft_input_layout;
		cfg.clickableIds = new int[] { R.id.kt_sub_replay_input_emoji, R.id.kt_sub_replay_publish };
	}

	public void setHint(String hint) {
		inputField.setHint(hint);
	}

	@Override
	public void onDestroy(Context context) {
		Activity activity = (Activity) this.getContext();
		activity.getWindow().findViewById(android.R.id.content).getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		this.adjustLayout();
		super.onDestroy(context);
	}

	@Override
	public void onStop(Context context) {
		super.onStop(context);
		this.adjustLayout();
	}

	public interface OnSendListener {
		public void onSend(String message);
	}

	/**
	 * True only between showInput and the next adjustLayout.
	 */
	public boolean updateCloseButton() {
		return visible;
	}

	@Override
	public void adjustLayout() {
		// Before bindViews the layer is null, so only the flag is reset; onStop and onDestroy both
		// pass through here.
		if (inputLayer != null) {
			super.adjustLayout();
			inputLayer.setVisibility(View.GONE);
		}
		visible = false;
	}

	public void showInput() {
		inputField.requestFocus();
		// Focuses the field and shows the soft keyboard, leaving the input layer on screen.
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(inputField, 0);
		inputLayer.setVisibility(View.VISIBLE);
		visible = true;
	}

	// measures the soft keyboard once it appears and stores its height
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
			Rect rect = new Rect();
			((Activity) getContext()).getWindow().findViewById(android.R.id.content).getWindowVisibleDisplayFrame(rect);
			int statusBarHeight = screenHeight - rect.bottom;
			// Example: a 1920 screen whose visible frame ends at 1100 gives 820, and with a
			// content top of 24 the offset is 820 - 48 = 772.
			int offset = statusBarHeight - (ScreenLayout.contentRect.top << 1);
			// Measures once per keyboard appearance: a non-zero keyboardOffset blocks further work
			// until the frame again reaches the screen bottom.
			if (keyboardOffset == 0) {
				if (offset > 0) {
					keyboardOffset = offset;
					// The preference write and container resize happen only when the height
					// differs from the saved one.
					if (statusBarHeight != AppSettings.keyboardHeight) {
						AppSettings.keyboardHeight = statusBarHeight;
						SharedPreferences.Editor editor = PreferenceHelper.getPreferences(getContext()).edit();
						editor.putInt("keyboardHight", statusBarHeight);
						PreferenceHelper.apply(editor);
						if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
							contentContainer.getLayoutParams().height = AppSettings.keyboardHeight - (ScreenLayout.contentRect.top << 1);
							// The layer and container are made visible so the panel fills the
							// space the keyboard took.
							inputLayer.setVisibility(View.VISIBLE);
							contentContainer.setVisibility(View.VISIBLE);
							ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contentContainer.getLayoutParams();
							params.height = offset;
						}
						contentContainer.requestLayout();
					}
				}
			} else if (rect.bottom == screenHeight && keyboardOffset != 0) {
				// Once the visible frame reaches the screen bottom the keyboard counts as closed,
				// and resetting the offset lets its next appearance be measured again.
				keyboardOffset = 0;
			}
		}
	};

}
