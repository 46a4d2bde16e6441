/*
 * Asks for a username or email, looks up the account's status with AccountApi.getAccountStatus,
 * and routes to the matching reset or login page. The reply is a JSONObject whose "type" and
 * "value" choose the target. Type 1 goes to ResetPasswordEmailResultPage with the email, type 2
 * goes to ResetPasswordPhonePage with the phone number, and other types go to UsernameLoginPage.
 * The phone route applies only when BindingState.getRegion() is 0. The field can be prefilled from
 * the "data" entry of the data map.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.elmetia.account.api.AccountApi;
import com.elmetia.condition.LengthValidator;
import com.elmetia.condition.TextCondition;
import com.elmetia.condition.Validators;
import com.elmetia.condition.ViewEnabler;
import com.elmetia.core.BindingState;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.login.LoginSettings;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.HashMap;

import org.json.JSONObject;

public class ResetPasswordAccountPage extends BasePage {

	/**
	 * Trimmed input from the last submit, read later by the status callback.
	 */
	private String username;

	private ViewEnabler submitButton;

	private LoginSettings loginSettings;

	/**
	 * Optional text placed in the field on creation. When it is null or empty, the field keeps the
	 * layout's text.
	 */
	private String prefillText;

	public ResetPasswordAccountPage(Context context, Intent intent, HashMap<String, Object> data) {
		super(context, intent, data);

		if (data != null) {
			this.loginSettings = (LoginSettings) data.get("login_settings");
			this.prefillText = (String) data.get("data");

		}
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		submitButton = new ViewEnabler(view.findViewById(R.id.lanvotec_domestic_register_button));
		TextCondition tc = new TextCondition((TextView) view.findViewById(R.id.lanvotec_register_by_username_or_email));
		tc.addValidator(Validators.required());
		// Submit is enabled only for input of 2 to 30 characters.
		tc.addValidator(new LengthValidator(2, 30));
		submitButton.addCondition(tc);
		submitButton.refresh();

		showContentView();
		TextView textView = (TextView) view.findViewById(R.id.lanvotec_register_by_username_or_email);
		if (!TextUtils.isEmpty(prefillText)) {
			textView.setText(prefillText);
		}
	}

	@Override
	public void onClickedView(View v) {
		int id = v.getId();
		if (id == R.id.lanvotec_domestic_register_button) {
			TextView textView = (TextView) getView().findViewById(R.id.lanvotec_register_by_username_or_email);
			// The input is trimmed, so input of only spaces fails the isEmpty check and sends
			// nothing.
			username = textView.getText().toString().trim();

			if (!TextUtils.isEmpty(username)) {
				this.hideLoading();
				int request = AccountApi.getAccountStatus(username, new KTNetRequestAdapter() {
					@Override
					public void onFinish(KTNetRequest req, boolean isOK, Object receipt, Object error) {
						cancelLoading();
						if (isOK) {
							// Region 0 splits three ways on type. Any other region only tells
							// email (1) apart from everything else.
							boolean isRequireBind = (BindingState.getRegion() == 0);
							// optInt gives 0 when "type" is missing, which leads to
							// UsernameLoginPage in both branches.
							int accountType = ((JSONObject) receipt).optInt("type");
							String value = ((JSONObject) receipt).optString("value");

							if (isRequireBind) {
								if (accountType == 1) {
									HashMap<String, Object> extras = new HashMap<String, Object>();
									extras.put("email", value);
									ResetPasswordEmailResultPage page = new ResetPasswordEmailResultPage(getContext(), null, extras);
									showPageWithAnim(getContext(), page);
								} else if (accountType == 0) {
									HashMap<String, Object> extras = new HashMap<String, Object>();
									extras.put("userName", username);
									extras.put("settings", loginSettings);
									UsernameLoginPage page = new UsernameLoginPage(getContext(), null, extras);
									showPageWithAnim(getContext(), page);
								} else if (accountType == 2) {
									HashMap<String, Object> extras = new HashMap<String, Object>();
									extras.put("login_settings", loginSettings);
									extras.put("phoneNumber", value);
									ResetPasswordPhonePage page = new ResetPasswordPhonePage(getContext(), null, extras);
									showPageWithAnim(getContext(), page);
								}
							} else {
								if (accountType == 1) {
									HashMap<String, Object> extras = new HashMap<String, Object>();
									extras.put("email", value);
									ResetPasswordEmailResultPage page = new ResetPasswordEmailResultPage(getContext(), null, extras);
									showPageWithAnim(getContext(), page);
								} else {
									HashMap<String, Object> extras = new HashMap<String, Object>();
									extras.put("userName", username);
									extras.put("settings", loginSettings);
									UsernameLoginPage page = new UsernameLoginPage(getContext(), null, extras);
									showPageWithAnim(getContext(), page);
								}
							}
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
	protected void handleNotification(Notification notification) {
		super.handleNotification(notification);
		if (notification.hasName("kt.loginregister.finish")) {
			enterWithAnim(this.getContext());
		}
	}

	@Override
	protected void onConfigReady(PageConfig config) {
		super.onConfigReady(config);
		config.layoutRes = R.layout.lanvotec_domestic_retrievepwd_with_username_or_email;
		config.pageName = "reset_password_email";
		config.trackPageView = true;
		config.clickableIds = new int[] { R.id.lanvotec_domestic_register_button };

	}

	@Override
	protected String[] getEventNames() {
		return new String[] { "kt.loginregister.finish" };
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarFactory.TitleBarOptions settings = new TitleBarFactory.TitleBarOptions();
		settings.showBackButton = true;
		settings.title = context.getString(R.string.kt_reset_password);
		return TitleBarFactory.createTitleBar(context, this, settings);
	}

	@Override
	public void onDestroy(Context context) {
		submitButton.dispose();
		super.onDestroy(context);
	}

}
