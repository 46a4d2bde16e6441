/*
 * Shared base of the phone pages. It keeps the country of the number in both country and the
 * flow's LoginSettings, shows the country's dial code, and sends the SMS verify code. The
 * constructor takes the settings passed as "login_settings", or new ones, and picks the country
 * from their countryCode, falling back to the device locale; onViewCreated shows the country once
 * the view exists. Subclasses set their view ids and pageType after super returns, and
 * onClickedView here handles the verify-code and country buttons before the subclass handles its
 * own.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.CountryCodes;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.login.LoginSettings;
import com.elmetia.model.GameConfig;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.PopupMenuItem;

import java.util.HashMap;

/**
 * Base of the phone pages of the login flow (phone login, phone registration, password reset by
 * SMS): the country of the number (button R.id.lanvotec_phone_retrievepwd_countrycode opens the
 * country picker) and the button that sends the SMS verify code to the number. Subclasses set the
 * view ids and pageType in their constructor.
 */
public class ResetPasswordBasePage extends BasePage {

	protected int verifyCodeButtonId;
	protected int verifyCodeInputId;
	protected int nextButtonId;
	protected int phoneInputId;
	protected int passwordInputId;

	/**
	 * What the SMS code is asked for, sent as the "action" of service/sms/verifycode: 1 phone
	 * registration, 2 password reset.
	 */
	protected int pageType;

	/**
	 * The number without its country code; read from the phone input when that is editable.
	 */
	protected String localPhoneNumber;

	/**
	 * The settings of the login flow; countryCode holds the country picked for the number.
	 */
	protected LoginSettings mLoginSettings;

	/**
	 * The country picked for the number.
	 */
	protected GameConfig country;

	public ResetPasswordBasePage(Context context, Intent intent, HashMap<String, Object> data) {
		super(context, intent, data);
		// Settings passed from the previous page carry the country chosen there; without them a
		// new LoginSettings is used.
		if (data != null) {
			mLoginSettings = (LoginSettings) data.get("login_settings");
		}
		if (mLoginSettings == null) {
			mLoginSettings = new LoginSettings();
		}
		String iso = mLoginSettings.countryCode;
		// An empty stored country falls back to the device locale's country code.
		if (TextUtils.isEmpty(iso)) {
			iso = context.getResources().getConfiguration().locale.getCountry();
		}
		setCountry(CountryCodes.findCountry(context, iso));
	}

	private void setCountry(GameConfig entry) {
		// A null entry leaves both country and the settings unchanged, so country can stay null,
		// and the subclasses then refuse to send.
		if (entry == null) {
			return;
		}
		country = entry;
		// Stored in the settings too, so later pages given these settings start with the same
		// country.
		mLoginSettings.countryCode = entry.countryCode;
		// the view as far as it exists: getView() would create it from the constructor, before the
		// subclass has set its ids and data
		View root = rootView;
		TextView countryView = root == null ? null : (TextView) root.findViewById(R.id.lanvotec_phone_retrievepwd_countrycode);
		if (countryView != null) {
			countryView.setText("+" + entry.dialCode);
		}
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		// The constructor's call had no view to write to; this one shows the dial code now that
		// the view exists, and with a null country nothing changes.
		setCountry(country);
	}

	@Override
	public void onClickedView(View v) {
		super.onClickedView(v);
		int id = v.getId();
		if (id == verifyCodeButtonId) {
			View phoneInput = getView().findViewById(phoneInputId);
			// Only an editable input is read; otherwise the number the subclass put in
			// localPhoneNumber is used.
			if (phoneInput instanceof EditText) {
				localPhoneNumber = ((EditText) phoneInput).getText().toString().trim();
			}
			if (TextUtils.isEmpty(localPhoneNumber)) {
				return;
			}
			final View button = v;
			// Disabled while the request is on its way so the code is not asked for twice;
			// onFinish enables it again whether the request succeeded or not.
			button.setEnabled(false);
			// Sends the ISO country from the settings, the bare number and pageType as the action,
			// e.g. 2 for a password reset.
			addRequestTag(AccountApi.sendSmsVerifyCode(mLoginSettings.countryCode, localPhoneNumber, pageType, new KTNetRequestAdapter() {
				@Override
				public void onFinish(KTNetRequest request, boolean success, Object result, Object error) {
					button.setEnabled(true);
					if (!success) {
						PageUtils.showErrorToast(error);
					}
				}
			}));
		} else if (id == R.id.lanvotec_phone_retrievepwd_countrycode) {
			PopupMenuHelper.PopupMenuOptions options = new PopupMenuHelper.PopupMenuOptions();
			options.anchorView = v;
			options.itemStyle = new ActionMenu.ActionMenuListener() {
				@Override
				public void onMenuItemClick(ActionMenu menu, MenuItem item) {
					// Each picker item carries its GameConfig, which updates country, the settings
					// and the shown dial code at once.
					setCountry((GameConfig) ((PopupMenuItem) item).getData());
				}

				@Override
				public void onMenuDismiss(ActionMenu menu) {
				}
			};
			PageUtils.showCountryPicker(getContext(), country, options);
		}
	}

}
