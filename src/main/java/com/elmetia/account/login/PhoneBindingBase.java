/*
 * Holds the chosen country of a phone number being bound and shows its dial code on the view named
 * by countryCodeViewId. The country starts as the device locale's country and is shown once the
 * view exists. Tapping that view opens the country picker, and a picked item replaces the country
 * and refreshes the text. Subclasses set the view ids in their constructor, before the view is
 * created.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.CountryCodes;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.model.GameConfig;
import com.elmetia.page.BasePage;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.PopupMenuItem;

import java.util.HashMap;

/**
 * Base of the page where the user enters the phone number to bind: the number's country (the
 * countryCodeViewId button opens the country picker and shows the dial code). Subclasses set the
 * view ids in their constructor and check the number on their done button.
 */
public class PhoneBindingBase extends BasePage {

	protected int countryCodeViewId;
	protected int doneViewId;
	protected int numberViewId;

	protected String phoneNumber;

	/**
	 * The country picked for the number; the device's country at first.
	 */
	protected GameConfig countryPicker;

	public PhoneBindingBase(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		// Looked up from the locale's ISO country, e.g. "US"; if the lookup gives null,
		// showCountry leaves the text as it is.
		countryPicker = CountryCodes.findCountry(context, context.getResources().getConfiguration().locale.getCountry());
	}

	private void showCountry() {
		TextView countryView = (TextView) getView().findViewById(countryCodeViewId);
		if (countryView != null && countryPicker != null) {
			// Shows the dial code after a plus sign, e.g. a dial code of 44 gives "+44".
			countryView.setText("+" + countryPicker.dialCode);
		}
	}

	@Override
	protected void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		// The dial code can only be written once the view exists, which is why this runs here and
		// not in the constructor.
		showCountry();
	}

	@Override
	public void onClickedView(View v) {
		super.onClickedView(v);
		if (v.getId() == countryCodeViewId) {
			PopupMenuHelper.PopupMenuOptions options = new PopupMenuHelper.PopupMenuOptions();
			options.anchorView = v;
			options.itemStyle = new ActionMenu.ActionMenuListener() {
				@Override
				public void onMenuItemClick(ActionMenu menu, MenuItem item) {
					// Each picker item carries its GameConfig as data, and that becomes the new
					// country.
					countryPicker = (GameConfig) ((PopupMenuItem) item).getData();
					showCountry();
				}

				// Dismissing the picker without a pick keeps the current country.
				@Override
				public void onMenuDismiss(ActionMenu menu) {
				}
			};
			PageUtils.showCountryPicker(getContext(), countryPicker, options);
		}
	}

}
