/*
 * Resets a password by SMS code for the phone number supplied by ResetPasswordAccountPage. The
 * constructor gives ResetPasswordBasePage the view ids of this layout and sets pageType to 2, and
 * onViewCreated shows the stored number masked. On each click the local part of the number is
 * written to localPhoneNumber before the superclass handles the click. The next button then checks
 * the password and calls AccountApi.resetPasswordBySms with the country code from mLoginSettings.
 * On success the page leaves with enterWithAnim and shows a toast.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.tools.Tools;

import java.util.HashMap;

public class ResetPasswordPhonePage extends ResetPasswordBasePage {

	/**
	 * Stored number, possibly in the form "code-number", which is split on the first hyphen.
	 */
	private String phoneNumber;

	public ResetPasswordPhonePage(Context context, Intent intent, HashMap<String, Object> data) {
		super(context, intent, data);
		verifyCodeButtonId = R.id.lanvotec_phone_retrievepwd_get_verifycode;
		verifyCodeInputId = R.id.lanvotec_phone_retrievepwd_verifycode;
		nextButtonId = R.id.lanvotec_phone_retrievepwd_next;
		phoneInputId = R.id.lanvotec_phone_retrievepwd_phonenumber;
		passwordInputId = R.id.lanvotec_phone_retrievepwd_password;
		pageType = 2;
		if (data != null) {
			phoneNumber = (String) data.get("phoneNumber");
		}
	}

	// Splits an optional "code-" prefix off the number and, if shrink is set, hides four middle digits
	private String maskPhone(String phoneNumber, boolean shrink) {
		String countrycode = null;
		String number = null;
		// A hyphen at index 0 does not count as a separator, so the whole string is treated as the
		// number.
		int pos = phoneNumber.indexOf("-");
		if (pos > 0) {
			countrycode = phoneNumber.substring(0, pos);
			number = phoneNumber.substring(pos + 1);
		} else {
			number = phoneNumber;
		}

		int length = number.length();
		// Example: "12-34567890123" gives number "34567890123" of length 11, so head = 3, and
		// characters 3 to 6 are replaced to give "12 345****0123". With shrink set, number needs
		// at least four characters, or head goes negative and replace throws.
		int head = (length - 4) / 2;
		String vendor = null;
		if (shrink) {
			StringBuffer sb = new StringBuffer(number);
			sb.replace(head, head + 4, "****");
			if (TextUtils.isEmpty(countrycode)) {
				vendor = sb.toString();
			} else {
				vendor = countrycode + " " + sb.toString();
			}
		} else {
			if (TextUtils.isEmpty(countrycode)) {
				vendor = number;
			} else {
				vendor = countrycode + " " + number;
			}
		}
		return vendor;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		TextView phoneNumberText = (TextView) view.findViewById(R.id.lanvotec_phone_retrievepwd_phonenumber);
		if (phoneNumberText != null && !TextUtils.isEmpty(phoneNumber)) {
			// Masked with shrink set, so only the outer digits appear.
			phoneNumberText.setText(maskPhone(phoneNumber, true));
		}
		showContentView();
	}

	@Override
	public void onClickedView(View v) {
		int id = v.getId();
		// Only a hyphen after the first character splits off the country part; for example,
		// "12-3456789" gives localPhoneNumber "3456789".
		if (!TextUtils.isEmpty(phoneNumber)) {
			int pos = phoneNumber.indexOf("-");
			if (pos > 0) {
				localPhoneNumber = phoneNumber.substring(pos + 1);
			} else {
				localPhoneNumber = phoneNumber;
			}
		}
		// Runs after localPhoneNumber is set, so the superclass sees the current value.
		super.onClickedView(v);

		if (id == R.id.lanvotec_phone_retrievepwd_next) {
			TextView tv = (TextView) getView().findViewById(passwordInputId);
			String password = tv.getText().toString();
			tv = (TextView) getView().findViewById(verifyCodeInputId);
			String verifyCode = tv.getText().toString();
			// No reset request is sent when checkPassword rejects the password.
			if (Tools.checkPassword(getContext(), password)) {
				// The country code comes from mLoginSettings; the prefix of phoneNumber is only
				// stripped, never sent.
				int request = AccountApi.resetPasswordBySms(mLoginSettings.countryCode, localPhoneNumber, password, verifyCode, new KTNetRequestAdapter() {
					@Override
					public void onFinish(KTNetRequest req, boolean isOK, Object receipt, Object error) {
						if (isOK) {
							enterWithAnim(getContext());
							Analytics.showToast(ResetPasswordPhonePage.this.getContext().getResources().getString(R.string.kt_update_success));
						} else {
							PageUtils.showErrorToast(error);
						}
					}
				});
				addRequestTag(request);
			}
		}
	}

	@Override
	protected void onConfigReady(PageConfig config) {
		super.onConfigReady(config);
		config.layoutRes = R.layout.lanvotec_domestic_retrievepwd_with_phone;
		config.pageName = "reset_password_phone";
		config.trackPageView = true;
		config.clickableIds = new int[] { R.id.lanvotec_phone_retrievepwd_next, R.id.lanvotec_phone_retrievepwd_countrycode, R.id.lanvotec_phone_retrievepwd_get_verifycode };
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarFactory.TitleBarOptions settings = new TitleBarFactory.TitleBarOptions();
		settings.showBackButton = true;
		settings.title = context.getString(R.string.kt_reset_password);
		return TitleBarFactory.createTitleBar(context, this, settings);
	}

}
