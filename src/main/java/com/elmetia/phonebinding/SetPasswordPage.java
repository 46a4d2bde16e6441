/*
 * Collects a password for the email in params, checks it locally, and sends the email and password
 * to the server with bindAccount. On result 1 the logged-in user record gets the email and a
 * password value of 1 and is saved. Then EmailBindSuccessPage is pushed with the same params, and
 * its constructor sends the activation email. The confirm button is tied to a ViewEnabler with a
 * TextCondition on the password field.
 */
package com.elmetia.phonebinding;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.condition.TextCondition;
import com.elmetia.condition.ViewEnabler;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserModel;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.tools.Tools;

import java.util.HashMap;

import org.json.JSONObject;

public class SetPasswordPage extends BasePage {
	private EditText pwdInput;
	private TextView describeView;
	private TextView confrimView;
	
	private String email;
	private HashMap<String, Object> params;
	
	public SetPasswordPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		// params must not be null and should hold "email"; the same map is passed on to
		// EmailBindSuccessPage.
		email = (String) params.get("email");
		this.params = params;
	}

	/**
	 * Shows a toast and returns false when the password breaks a rule, and returns true otherwise.
	 */
	private boolean validatePassword(final String passwordText) {
		final Context context = getContext();
		// This branch applies only when the field is missing or hidden and the text is empty.
		if ((pwdInput == null || pwdInput.getVisibility() == View.GONE)
				&& (passwordText == null || passwordText.length() < 1)) {
			final String text = context.getString(R.string.kt_rule_password);
			final String str = Analytics.format(text, new Object[] {6, 18});
			Analytics.showToast(str);
			return false;
		} else {
			// The bounds are inclusive, 6 to 18 as counted by Tools.getLength. Example: "abc12" at
			// 5 fails here, while "abc_1234" passes the length test but fails the next one.
			if (Tools.getLength(passwordText) > 18 || Tools.getLength(passwordText) < 6) {
				final String text = context.getString(R.string.kt_rule_password);
				final String str = Analytics.format(text, new Object[] {6, 18});
				Analytics.showToast(str);
				return false;
			} else if (!passwordText.matches("^[a-zA-Z0-9]+$")) {
				Analytics.showToast(R.string.kt_rule_password_character);
				return false;
			}
		}
		return true;
	}
	
	private void bindViews(View rootView) {
		pwdInput = (EditText) rootView.findViewById(R.id.lanvotec_user_change_edit_two);
		confrimView = (TextView) rootView.findViewById(R.id.lanvotec_confrim);
		describeView = (TextView) rootView.findViewById(R.id.lanvotec_title_describe);
	}
	
	private void updateCloseButton() {
		confrimView.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				final String password = pwdInput.getText().toString();
				if(!validatePassword(password)){
					return;
				}
				final int requestId = AccountApi.bindAccount(email, null, password, null, new KTNetRequestAdapter() {
					@Override
					public void onFinish(KTNetRequest request,
							boolean isSuccess, Object resObj, Object error) {
						if (isSuccess) {
							final JSONObject obj = (JSONObject) resObj;
							final int result = obj.optInt("result");
							if (result == 1) {
								final UserModel currUser = LoginManager.getLoginUser();
								// The local user record changes only after the server reports
								// result 1.
								currUser.email = email;
								currUser.password = 1;
								LoginManager.saveCurrentLoginUser(getContext());
								BasePage page = new EmailBindSuccessPage(getContext(), null, params);
								pushPage(page);
							} else {
								PageUtils.showErrorToast(error);
							}
						} else if (error instanceof KTError) {
							PageUtils.showErrorToast(error);
						}
					}
				});
				addRequestTag(requestId);
			}
		});
	}
	
	private void updateStatusBarMargin() {
		this.describeView.setText(this.email);
	}
	
	// enables the confirm button only while the password field is valid
	private void flushPendingNotifications() {
		final ViewEnabler ve = new ViewEnabler(confrimView);
		final TextCondition pwdtc = new TextCondition(pwdInput);
		PageUtils.applyDefaultSettings(pwdtc);
		ve.addCondition(pwdtc);
		ve.refresh();
	}
	
	
	@Override
	protected void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		// bindViews must run first, because the later calls use the view fields it sets.
		bindViews(rootView);
		updateStatusBarMargin();
		updateCloseButton();
		flushPendingNotifications();
		showContentView();
	}
	
	@Override
	protected void onConfigReady(PageConfig config) {
		super.onConfigReady(config);
		config.layoutRes = R.layout.kt_user_set_email_pwd_layout;
		config.pageName = "bind_email_reset_password";
		config.trackPageView = true;
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarOptions options = new TitleBarOptions();
		options.showBackButton = true;
		options.title = context.getString(R.string.kt_bind_email);
		return TitleBarFactory.createTitleBar(context, this, options);
	}
}
