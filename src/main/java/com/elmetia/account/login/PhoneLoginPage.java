/*
 * Logs a user in with a phone number and a password. The base page supplies the country of the
 * number and its picker. This page fills in the last phone number used to log in, checks the
 * inputs when the login button is tapped and sends them with the country to LoginManager, then
 * either finishes the login flow with the shared settings or shows the error. Forgot password
 * opens the reset page with the same settings.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;

import java.util.HashMap;

/**
 * Login with a phone number and password (the China mode's login page). The number's country
 * comes from the base page's picker; the last phone login is filled in.
 */
public class PhoneLoginPage extends ResetPasswordBasePage {

	public PhoneLoginPage(Context context, Intent intent, HashMap<String, Object> data) {
		super(context, intent, data);
		// Set after super, whose constructor touches only views that already exist, so these ids
		// are in place before onViewCreated reads them.
		phoneInputId = R.id.lanvotec_phonelogin_phonenumber;
		passwordInputId = R.id.lanvotec_phonelogin_password;
		nextButtonId = R.id.lanvotec_phonelogin_login;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		// Only a non-empty last number is filled in; otherwise the field keeps what the layout
		// gives it.
		String lastNumber = LoginManager.getLastLoginPhoneNumber();
		if (!TextUtils.isEmpty(lastNumber)) {
			((EditText) view.findViewById(phoneInputId)).setText(lastNumber);
		}
		showContentView();
	}

	@Override
	public void onClickedView(View v) {
		// The base handles the country button first; the login and forgot-password buttons are
		// handled here.
		super.onClickedView(v);
		int id = v.getId();
		if (id == nextButtonId) {
			String phone = ((TextView) getView().findViewById(phoneInputId)).getText().toString().trim();
			// The number is trimmed but the password is not, so spaces count as part of the
			// password.
			String password = ((TextView) getView().findViewById(passwordInputId)).getText().toString();
			// Any failed check returns without a request; with no country picked, the login is
			// never sent.
			if (TextUtils.isEmpty(phone) || country == null || !Tools.checkPassword(getContext(), password)) {
				return;
			}
			showLoading(true, true);
			addRequestTag(LoginManager.loginWithAccount(country, phone, password, new KTAccountManager.KTLoginListener() {
				@Override
				public void onLoginResult(boolean success, KTUser user, KTError error) {
					cancelLoading();
					if (success) {
						// The welcome toast shows only while the SDK window is up; the login is
						// finished either way.
						if (ElmeTia.isShowing()) {
							Tools.showToast(Tools.format(AppContext.getContext().getString(R.string.kt_login_welcome), user.getNickname()));
						}
						LoginManager.finishLogin(getContext(), mLoginSettings, PhoneLoginPage.this);
					} else {
						PageUtils.showErrorToast(error);
					}
				}
			}));
		} else if (id == R.id.lanvotec_phonelogin_forgetpassword) {
			HashMap<String, Object> data = new HashMap<String, Object>();
			// Passing the same settings carries the picked country, kept in countryCode, over to
			// the reset page.
			data.put("login_settings", mLoginSettings);
			showPageWithAnim(getContext(), new ResetPasswordAccountPage(getContext(), null, data));
		}
	}

	@Override
	protected void onConfigReady(PageConfig config) {
		super.onConfigReady(config);
		config.layoutRes = R.layout.lanvotec_domestic_login_with_phone;
		config.pageName = "login_phone";
		config.trackPageView = true;
		// The country button uses the base page's fixed id, so its picker works on this page too.
		config.clickableIds = new int[] { R.id.lanvotec_phonelogin_login, R.id.lanvotec_phonelogin_forgetpassword,
				R.id.lanvotec_phone_retrievepwd_countrycode };
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
		options.showBackButton = true;
		options.title = context.getString(R.string.kt_login);
		return TitleBarFactory.createTitleBar(context, this, options);
	}

}
