/*
 * Registers a new account by phone with a number, an SMS verify code and a password. The base page
 * sends the code, with pageType 1 as its action, and keeps the chosen country. This page checks
 * the three inputs when the register button is tapped and calls LoginManager.loginByPhone; on
 * success it moves on to the profile page with the same login settings.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;

import java.util.HashMap;

/**
 * Registration with a phone number (the China mode's register page): number, SMS verify code and
 * password; the new account is logged in and goes on to complete its profile, as after an email
 * registration.
 */
public class PhoneRegisterPage extends ResetPasswordBasePage {

	public PhoneRegisterPage(Context context, Intent intent, HashMap<String, Object> data) {
		super(context, intent, data);
		verifyCodeButtonId = R.id.lanvotec_phoneregister_get_verifycode;
		verifyCodeInputId = R.id.lanvotec_phoneregister_verifycode;
		nextButtonId = R.id.lanvotec_phoneregister_register;
		phoneInputId = R.id.lanvotec_phoneregister_phonenumber;
		passwordInputId = R.id.lanvotec_phoneregister_password;
		// 1 is the SMS action for phone registration, sent when the verify-code button is tapped.
		pageType = 1;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		showContentView();
	}

	@Override
	public void onClickedView(View v) {
		// The base handles the verify-code and country buttons; only the register button is
		// handled here.
		super.onClickedView(v);
		if (v.getId() == nextButtonId) {
			String phone = ((TextView) getView().findViewById(phoneInputId)).getText().toString().trim();
			String verifyCode = ((TextView) getView().findViewById(verifyCodeInputId)).getText().toString().trim();
			String password = ((TextView) getView().findViewById(passwordInputId)).getText().toString();
			// The number, the code and the country must be present and the password must pass
			// Tools.checkPassword; otherwise nothing is sent.
			if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(verifyCode) || country == null
					|| !Tools.checkPassword(getContext(), password)) {
				return;
			}
			showLoading(true, true);
			addRequestTag(LoginManager.loginByPhone(country, phone, verifyCode, password, new KTAccountManager.KTLoginListener() {
				@Override
				public void onLoginResult(boolean success, KTUser user, KTError error) {
					// The loading state ends before either branch, so a failed attempt leaves the
					// form usable again.
					cancelLoading();
					if (success) {
						HashMap<String, Object> data = new HashMap<String, Object>();
						data.put("login_settings", mLoginSettings);
						// The settings travel on, so the next page keeps the same flow and
						// country.
						showPageWithAnim(getContext(), new CompleteProfilePage(getContext(), null, data));
					} else {
						PageUtils.showErrorToast(error);
					}
				}
			}));
		}
	}

	@Override
	protected void onConfigReady(PageConfig config) {
		super.onConfigReady(config);
		config.layoutRes = R.layout.lanvotec_domestic_register_with_phone;
		config.pageName = "register_phone";
		config.trackPageView = true;
		// Lists the register, verify-code and country buttons, the three that this page and its
		// base act on.
		config.clickableIds = new int[] { R.id.lanvotec_phoneregister_register, R.id.lanvotec_phoneregister_get_verifycode,
				R.id.lanvotec_phone_retrievepwd_countrycode };
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
		options.showBackButton = true;
		options.title = context.getString(R.string.kt_register);
		return TitleBarFactory.createTitleBar(context, this, options);
	}

}
