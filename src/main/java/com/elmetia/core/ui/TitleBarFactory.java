/*
 * Builds a page's title bar from a TitleBarOptions object and returns null when any argument is
 * null. The left slot shows a logo, else a quick-home button, else a back button; the title, a
 * title click area, a search field and extra icon buttons are added as the options ask. A button
 * with id 516 becomes a search toggle that uses setSearchMode to swap the title area for the
 * search field, and the field's clear action swaps back.
 */
package com.elmetia.core.ui;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.util.KeyboardUtils;
import com.elmetia.core.ImageConfig;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions.ButtonOption;
import com.elmetia.widget.KTClearableEditText;
import com.elmetia.widget.KTClearableEditText.OnClearListener;
import com.elmetia.widget.TouchListener;

import java.util.ArrayList;

public class TitleBarFactory {

	public static View createTitleBar(final Context context, final BasePage page, final TitleBarOptions options) {
		if (context != null && page != null && options != null) {
			final View titleBar = ((Activity) context).getLayoutInflater().inflate(R.layout.lanvotec_simple_titlebar, null);
			// The caller's showQuickHome is always replaced by the page's standalone flag, so
			// setting it in the options has no effect.
			options.showQuickHome = page.standalone;
			ViewStub vsLeft = (ViewStub) titleBar.findViewById(R.id.lanvotec_simpletitlebar_left);
			ViewStub vsLogo = (ViewStub) titleBar.findViewById(R.id.lanvotec_simpletitlebar_logo);
			// The logo wins over both left-side buttons; with a logo neither back nor quick home
			// is inflated.
			if (options.showLogo) {
				vsLogo.setLayoutResource(R.layout.lanvotec_simple_titlebar_logo);
				vsLogo.inflate();
			} else {
				if (options.showQuickHome) {
					vsLeft.setLayoutResource(R.layout.lanvotec_simple_titlebar_back);
					View ibBack = vsLeft.inflate();
					ibBack.setId(R.id.lanvotec_simpletitlebar_left);
					// With quick home globally enabled the close button is hidden here regardless
					// of showClose, whereas the back-button branch below keeps it when showClose
					// is set.
					if (ImageConfig.enableQuickHome) {
						if (page != null) {
							page.getPageConfig().hideCloseButton = true;
						}
					}
					ibBack.setOnTouchListener(new TouchListener());
					ibBack.setOnClickListener(new ThrottledClickListener() {
						@Override
						public void onThrottledClick(View v) {
							// Quick home posts an event rather than navigating the page itself.
							OverlayController.sendEvent(1000, "quick_home");
						}
					});
				} else if (options.showBackButton) {
					vsLeft.setLayoutResource(R.layout.lanvotec_simple_titlebar_back);
					View ibBack = vsLeft.inflate();
					ibBack.setId(R.id.lanvotec_simpletitlebar_left);
					ibBack.setOnTouchListener(new TouchListener());
					ibBack.setOnClickListener(new ThrottledClickListener() {
						@Override
						public void onThrottledClick(View v) {
							page.goBack(context);
						}
					});
					if (ImageConfig.enableQuickHome && !options.showClose) {
						if (page != null) {
							page.getPageConfig().hideCloseButton = true;
						}
					}
				}
			}
			if (!TextUtils.isEmpty(options.title)) {
				TextView tvTitle = (TextView) titleBar.findViewById(R.id.lanvotec_simpletitlebar_title);
				tvTitle.setVisibility(View.VISIBLE);
				tvTitle.setText(options.title);
			}
			if (options.titleClickListener != null) {
				titleBar.findViewById(R.id.lanvotec_simpletitlebar_title_container).setOnClickListener(options.titleClickListener);
				titleBar.findViewById(R.id.lanvotec_simpletitlebar_title_indicator).setVisibility(View.VISIBLE);
			}
			
			// The search field is inflated only when at least one of the three search callbacks is
			// set; otherwise the stub stays in place.
			if (options.editorActionListener != null || options.textWatcher != null || options.searchClickListener != null) {
				ViewStub vsEditText = (ViewStub) titleBar.findViewById(R.id.lanvotec_simpletitlebar_search);
				vsEditText.setLayoutResource(R.layout.lanvotec_search);
				KTClearableEditText editText = (KTClearableEditText) vsEditText.inflate();
				// Search text is capped at 128 characters, and the hint is set as the field's hint.
				editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
				editText.setHint(options.searchHint);
				// The field takes the stub's id so later lookups by that id, in the 516 button
				// handling and setSearchMode, find the field.
				editText.setId(R.id.lanvotec_simpletitlebar_search);
				editText.addTextChangedListener(options.textWatcher);
				editText.setOnEditorActionListener(options.editorActionListener);
				editText.setOnClickListener(options.searchClickListener);
			}
			if (options.buttons != null) {
				LinearLayout llAddButton = (LinearLayout) titleBar.findViewById(R.id.lanvotec_title_addbutton);
				// hideAddButton is applied only when a buttons list exists; without buttons the
				// container keeps its layout visibility.
				llAddButton.setVisibility(options.hideAddButton ? View.GONE : View.VISIBLE);
				if(!options.buttons.isEmpty()){
					for (ButtonOption button : options.buttons) {
						View root = ((Activity) context).getLayoutInflater().inflate(R.layout.lanvotec_titlebar_button, null);
						int res = button.iconRes;
						ImageView iv = (ImageView) root.findViewById(R.id.kt_icon);
						iv.setImageResource(res);
						iv.setEnabled(button.enabled);
						llAddButton.addView(root);
						// For id 516 this listener is replaced below by the search toggle.
						if (button.listener != null) {
							root.setOnClickListener(button.listener);
						}
						// 516 marks the search button
						if (button.id == 516) {
							root.setOnClickListener(new ThrottledClickListener() {
								@Override
								public void onThrottledClick(View v) {
									setSearchMode(titleBar, true);
								}
							});
							// The field found here is the one inflated above; it starts hidden
							// until the toggle is tapped.
							KTClearableEditText editText = (KTClearableEditText) titleBar.findViewById(R.id.lanvotec_simpletitlebar_search);
							editText.setVisibility(View.GONE);
							editText.setOnClearListener(new OnClearListener() {
								@Override
								public void onClear(KTClearableEditText ktClearableEditText) {
									setSearchMode(titleBar, false);
									if (options.clearListener != null) {
										options.clearListener.onClear(ktClearableEditText);
									}
								}
							});
						}
						// Buttons added without an id all get 0; 516 is the id setSearchMode looks
						// up.
						root.setId(button.id);
						// The single flag on each option drives both the icon's enabled state and
						// the button's selected state.
						root.setSelected(button.enabled);
					}
				}
			}
			return titleBar;
		}
		return null;
	}

	/**
	 * Entering search mode shows the field, hides the 516 button and the title area, then focuses
	 * the field and raises the keyboard; leaving does the reverse and hides the keyboard.
	 */
	private static void setSearchMode(View titleBar, boolean searchMode) {
		View searchBtn = titleBar.findViewById(R.id.lanvotec_simpletitlebar_search);
		View searchBtnTopLevel = titleBar.findViewById(516);
		View titleArea = titleBar.findViewById(R.id.lanvotec_simpletitlebar_title_container);
		if (searchBtn !=null) {
			searchBtn.setVisibility(searchMode ?View.VISIBLE : View.GONE);
			if (searchBtnTopLevel != null) {
				searchBtnTopLevel.setVisibility(searchMode ? View.GONE : View.VISIBLE);
			}
			if (titleArea != null) {
				titleArea.setVisibility(searchMode ? View.GONE : View.VISIBLE);
			}
			if (searchMode) {
				searchBtn.requestFocus();
				KeyboardUtils.showKeyboard(searchBtn);
			} else {
				KeyboardUtils.hideKeyboard(searchBtn);
			}
		}
	}

	public static class TitleBarOptions {
		public String title;

		public View.OnClickListener titleClickListener;

		public boolean showLogo;

		public boolean showBackButton;

		public boolean showQuickHome;

		public boolean hideAddButton;

		// keeps the page's close button when a back button is shown
		public boolean showClose;

		public void addSearchButton() {
			// Uses the reserved id 516 with no listener, since the factory installs the search
			// toggle for that id.
			addButton(R.drawable.lanvotec_icon_search, null, 516, false);
		}

		public void addButton(int res, View.OnClickListener listener) {
			addButton(res, listener, 0, false);
		}

		/**
		 * The list is created on first use, so buttons stays null until a button is added and the
		 * factory skips the button area until then.
		 */
		public void addButton(int res, View.OnClickListener listener, int id, boolean selected) {
			if (buttons == null) {
				buttons = new ArrayList<TitleBarFactory.TitleBarOptions.ButtonOption>();
			}
			ButtonOption option = new TitleBarFactory.TitleBarOptions.ButtonOption();
			option.iconRes = res;
			option.listener = listener;
			option.id = id;
			option.enabled = selected;
			buttons.add(option);
		}

		public String searchHint;

		public TextWatcher textWatcher;

		public TextView.OnEditorActionListener editorActionListener;


		public View.OnClickListener searchClickListener;

		public OnClearListener clearListener;

		static class ButtonOption {
			int iconRes;

			View.OnClickListener listener;

			int id;

			boolean enabled;
		}

		private ArrayList<ButtonOption> buttons;

	}
}
