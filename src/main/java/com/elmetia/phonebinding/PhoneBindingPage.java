/*
 * First step of phone binding: the user enters a number and country code, the server checks them,
 * and the page either reports the number as already registered or moves on. The view ids set in
 * the constructor tell PhoneBindingBase which views to use. The number and region code go into
 * params, so the next page, PhoneBindingResetPasswordPage or PhoneBindingVerifyCodePage, receives
 * them. bindingType changes only the title and icon, and a release without moving on posts
 * "kt.phone.bind.failure".
 */
package com.elmetia.phonebinding;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account.login.PhoneBindingBase;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.HashMap;

import org.json.JSONObject;

public class PhoneBindingPage extends PhoneBindingBase {
	private int bindingType = 1; // 1: bind number (default), 2: verify mobile, 3: verify number
	private TextView titleView;
	private TextView phoneHintView;
	private HashMap<String, Object> params;
	/**
	 * Becomes true only when a next page is pushed; release reads it.
	 */
	private boolean bound;
	
	public PhoneBindingPage(Context context, Intent intent,HashMap<String, Object> params) {
		super(context, intent, params);
		countryCodeViewId = R.id.lanvotec_phonebinding_countrycode;
		doneViewId = R.id.lanvotec_phonebinding_done;
		numberViewId = R.id.lanvotec_phonebinding_number;
		// A null params is replaced by an empty map, because onClickedView writes into it.
		if(params == null){
			this.params = new HashMap<String, Object>();
		}else{
			this.params = params;
		}
		// The value under "bindingType" must be an Integer; without the key the default of 1
		// stays.
		if(params != null && params.containsKey("bindingType"))
			bindingType = (Integer) params.get("bindingType");
	}
	
	@Override
	protected void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		titleView = (TextView) rootView.findViewById(R.id.kt_tv_title_describe);
		ImageView imageIcon = (ImageView) rootView.findViewById(R.id.kt_iv_title_describe);
		phoneHintView = (TextView) rootView.findViewById(R.id.kt_title_describe_phone);
		// Any value other than 2 or 3 gets the default binding title and icon.
		switch (bindingType) {
		case 2:
			titleView.setText(R.string.kt_verify_mobile);
			imageIcon.setBackgroundResource(R.drawable.kt_icon_reward);
			break;
		case 3:
			titleView.setText(R.string.kt_to_verify_number);
			imageIcon.setBackgroundResource(R.drawable.kt_icon_functionality);
			break;
		default:
			titleView.setText(R.string.kt_binding_number_to);
			imageIcon.setBackgroundResource(R.drawable.kt_icon_binding_phone_default);
			break;
		}
		showContentView();
	}

	@Override
	public void onClickedView(View v) {
		super.onClickedView(v);
		int id = v.getId();
		if (id == R.id.lanvotec_phonebinding_done) {
			final EditText phoneView = (EditText) getView().findViewById(numberViewId);
			phoneNumber = phoneView.getText().toString();
			// These entries are what the next page receives, since params is passed on unchanged.
			params.put("phoneNumber", phoneNumber);
			params.put("phoneRegionCode", countryPicker.countryCode);
			AccountApi.checkBindAccount(phoneNumber, countryPicker.countryCode, new KTNetRequestAdapter(){
				@Override
				public void onFinish(KTNetRequest request, boolean isSuccess, Object resObj,
						Object error) {
					if (isSuccess) {
						final JSONObject obj = (JSONObject) resObj;
						final int result = obj.optInt("result");
						// A negative result marks the number as already registered; 2 leads to
						// password reset, 1 to code verification, and 0 or any other positive
						// value does nothing.
						if (result < 0) {
							phoneHintView.setVisibility(View.VISIBLE);
							final int lens = phoneNumber.length();
							StringBuilder sBuilder = new StringBuilder();
							// mask the four middle digits
							if(lens >= 4){
								// Example: an 11-digit number gives nums 5, so characters 0 to 2
								// are kept, "****" is inserted and characters 7 to 10 are kept.
								// Four digits give just "****", and a number under four digits is
								// shown as typed.
								int nums = lens>>1;
								sBuilder.append(phoneNumber.substring(0, nums-2)).append("****").append(phoneNumber.substring(nums+2, lens));
								phoneHintView.setText(sBuilder.toString());
							}else{
								phoneHintView.setText(phoneNumber);
							}
							
							titleView.setText(R.string.kt_mobile_already_registered);
							phoneView.setText(null);
						} else if(result == 2){
							// bound is set before the push, so releasing this page later posts no
							// failure.
							bound = true;
							BasePage page = new PhoneBindingResetPasswordPage(getContext(), null, params);
							pushPage(page);
						} else if(result == 1){
							bound = true;
							BasePage page = new PhoneBindingVerifyCodePage(getContext(), null, params);
							pushPage(page);
						}
					} else {
						PageUtils.showErrorToast(error);
					}
					
				}
			});
		}
	}
	
	@Override
	protected void onConfigReady(PageConfig config) {
		super.onConfigReady(config);
		config.layoutRes = R.layout.lanvotec_bind_phone_input_phonenumber;
		config.pageName = "bind_phone";
		config.trackPageView = true;
		config.clickableIds = new int[] { R.id.lanvotec_phonebinding_done,
				R.id.lanvotec_phonebinding_countrycode };
	}
	
	@Override
	protected View createTitleBar(Context context) {
		TitleBarOptions options = new TitleBarOptions();
		options.showBackButton = true;
		options.title = context.getString(R.string.kt_bind_phonenumber);
		return TitleBarFactory.createTitleBar(context, this, options);
	}
	
	@Override
	public void release(Context context) {
		super.release(context);
		// Any exit without result 1 or 2 posts the failure notification, including going back or a
		// network error.
		if(!bound){
			NotificationCenter.postByName("kt.phone.bind.failure");
		}
	}
}
