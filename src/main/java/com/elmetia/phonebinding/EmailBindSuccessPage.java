/*
 * Shows the bound email address and, as soon as the page is constructed, asks the server to send
 * an activation email to it. The send time is stored under "lastEmailSendTime" in shared
 * preferences, and EmailSentPage reads that key to limit resends. The confirm button either
 * removes the page passed in as "originController" or raises an overlay event. In both cases it
 * then posts "kt.email.bind.success".
 */
package com.elmetia.phonebinding;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.PreferenceHelper;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.ui.AvatarLoader;
import com.elmetia.widget.KTContainer;

import java.util.HashMap;

import org.json.JSONObject;

public class EmailBindSuccessPage extends BasePage {
	private TextView describeView;
	private TextView confrimView;
	
	private String email;
	private KTContainer originController;
	
	public EmailBindSuccessPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		// Both values come from the caller's params map, which must not be null; a missing
		// "originController" entry leaves the field null.
		email = (String) params.get("email");
		originController = (KTContainer) params.get("originController");
		// This runs during construction, so every new instance sends a mail, even one that is
		// never shown.
		bindEmail(email);
	}

	private void bindEmail(String email){
		// With a null or empty address nothing is stored and no request is made.
		if(!TextUtils.isEmpty(email)){
			SharedPreferences sharedPref = PreferenceHelper.getPreferences(AppContext.getContext());
			SharedPreferences.Editor editor = sharedPref.edit();
			// The timestamp is written before the request starts, so the attempt counts as a send
			// even if the request later fails.
			editor.putLong("lastEmailSendTime", System.currentTimeMillis());
			PreferenceHelper.commit(editor);
			int reqId = AccountApi.sendActivationEmail(email, new KTNetRequestAdapter(){
				@Override
				public void onFinish(KTNetRequest request, boolean isSuccess, Object resObj,
						Object error) {
					if (isSuccess) {
						final JSONObject obj = (JSONObject) resObj;
						final int result = obj.optInt("result");
						// A transport success still needs "result" equal to 1 in the JSON body;
						// any other value, including a missing key read as 0, goes to the error
						// toast.
						if (result == 1) {
							AvatarLoader.refreshProfile(true);
						} else {
							PageUtils.showErrorToast(error);
						}
					} else {
						PageUtils.showErrorToast(error);
					}
					
				}
			});
			addRequestTag(reqId);
		}
	}
	
	private void bindViews(View rootView) {
		confrimView = (TextView) rootView.findViewById(R.id.lanvotec_confrim);
		describeView = (TextView) rootView.findViewById(R.id.lanvotec_title_describe);
	}
	
	private void updateCloseButton() {
		confrimView.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				if(originController != null){
					// removePage is given the page taken from params, not this page.
					removePage(originController);
				}else{
					OverlayController.sendEvent(1000, "community_notification");
				}
				NotificationCenter.post(new Notification("kt.email.bind.success"));
			}
		});
	}
	
	private void updateStatusBarMargin() {
		// Puts the email into the description line; describeView must already be bound.
		this.describeView.setText(this.email);
	}
	
	
	@Override
	protected void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		// bindViews must run first, because the next two calls use the view fields it sets.
		bindViews(rootView);
		updateStatusBarMargin();
		updateCloseButton();
		showContentView();
	}
	
	@Override
	protected void onConfigReady(PageConfig config) {
		super.onConfigReady(config);
		config.layoutRes = R.layout.kt_user_binding_email_success_layout;
		config.pageName = "bind_email_success";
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
