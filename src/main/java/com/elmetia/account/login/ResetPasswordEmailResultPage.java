/*
 * Shows the result of a password reset by email: the address from the "email" entry of the data
 * map, wrapped in double quotes, is formatted into a localized tip. The page handles no clicks of
 * its own, and its title bar has a back button.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;

import java.util.HashMap;

public class ResetPasswordEmailResultPage extends BasePage {

	String email;

	public ResetPasswordEmailResultPage(Context context, Intent intent, HashMap<String, Object> data) {
		super(context, intent, data);
		// Data must not be null here, because it is read without a check.
		email = (String) data.get("email");
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		TextView resultInfo = (TextView) view.findViewById(R.id.lanvotec_resetpassword_with_email_describe);
		// The quotes are added around the email before Analytics.format fills the resource
		// pattern.
		resultInfo.setText(Analytics.format(AppContext.getContext().getString(R.string.kt_tip_resetpassword_with_email), new Object[] { "\"" + email + "\"" }));
		showContentView();
	}

	@Override
	protected void onConfigReady(PageConfig config) {
		super.onConfigReady(config);
		config.layoutRes = R.layout.lanvotec_retrievepwd_with_email_describe;
		config.pageName = "reset_password_email_result";
		config.trackPageView = true;
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarFactory.TitleBarOptions settings = new TitleBarFactory.TitleBarOptions();
		settings.showBackButton = true;
		settings.title = context.getString(R.string.kt_reset_password);
		return TitleBarFactory.createTitleBar(context, this, settings);
	}
}
