/*
 * Shows the address an activation email went to and lets the user ask for another, at most one
 * every five minutes. On confirm it reads the last send time from shared preferences. Inside the
 * window it shows a toast with the minutes left; otherwise it pushes EmailBindSuccessPage with the
 * same params, whose constructor sends the mail and rewrites the time.
 */
package com.elmetia.phonebinding;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.util.PreferenceHelper;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;

import java.util.HashMap;

public class EmailSentPage extends BasePage {
	private TextView describeView;
	private TextView confrimView;
	
	private String email;
	/**
	 * The whole map is kept so the next page receives the same "email" and any "originController"
	 * entry.
	 */
	private final HashMap<String, Object> params;
	
	public EmailSentPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		email = (String) params.get("email");
		this.params = params;
	}

	private void bindViews(View rootView) {
		confrimView = (TextView) rootView.findViewById(R.id.lanvotec_confrim);
		describeView = (TextView) rootView.findViewById(R.id.lanvotec_title_describe);
	}
	
	private void updateCloseButton() {
		confrimView.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				// A null or empty address makes the button do nothing.
				if (!TextUtils.isEmpty(email)) {
					updateStatusBarMargin();
				}
			}
		});
	}
	
	private void updateStatusBarMargin() {
		final Context context = AppContext.getContext();
		final long oldTime;
		SharedPreferences sharedPref = PreferenceHelper.getPreferences(context);
		// A missing key gives 0, so delta becomes the whole current time and the send goes ahead.
		if(sharedPref.contains("lastEmailSendTime")){
			oldTime = sharedPref.getLong("lastEmailSendTime", 0);
		}else{
			oldTime = 0;
		}
		
		final long newTime = System.currentTimeMillis();
		final long delta = newTime - oldTime;
		// another email may only be sent five minutes after the last one
		if(delta < (5*60*1000) && delta > 0){
			// Example: a delta of 90000 ms leaves 210000 ms, which integer division turns into 210
			// seconds; 210/60f is 3.5, and ceil gives 4 minutes. A delta of 0 or below, as after
			// the clock is set back, skips the limit.
			final int remain = (int) Math.ceil(((5*60*1000) - delta)/1000/60f);
			final String text = context.getString(R.string.kt_send_email_limit);
			final String str = Analytics.format(text, new Object[] {remain});
			Analytics.showToast(str);
		}else{
			// Constructing this page sends the email and rewrites "lastEmailSendTime".
			BasePage page = new EmailBindSuccessPage(context, null, params);
			pushPage(page);
		}
	}
	
	private void flushPendingNotifications() {
		// Puts the email into the description line; describeView must already be bound.
		this.describeView.setText(this.email);
	}
	
	
	@Override
	protected void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		bindViews(rootView);
		flushPendingNotifications();
		updateCloseButton();
		showContentView();
	}
	
	@Override
	protected void onConfigReady(PageConfig config) {
		super.onConfigReady(config);
		config.layoutRes = R.layout.kt_user_binding_email_send_layout;
		config.pageName = "bind_email_sent";
		config.trackPageView = true;
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarOptions options = new TitleBarOptions();
		options.title = context.getString(R.string.kt_bind_email);
		options.showBackButton = true;
		return TitleBarFactory.createTitleBar(context, this, options);
	}
}
