/*
 * Binds a phone number to the logged-in account using only an SMS code, with no password. The
 * constructor reads the binding type, the origin container, the number and its region from extra.
 * onViewCreated sets the header, masks the number and requests a code at once. The done click
 * sends the code through AccountApi.bindAccount with a null password. On result 1 the cached user
 * is updated, kt.phone.bind.success is posted and bindSuccess is set. onFinish posts
 * kt.phone.bind.failure whenever bindSuccess is still false.
 */
package com.elmetia.phonebinding;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account.ui.BindAccountController;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.widget.KTContainer;

import java.util.HashMap;

import org.json.JSONObject;

public class PhoneBindingVerifyCodePage extends BindAccountController {

	public PhoneBindingVerifyCodePage(Context context,Intent intent, HashMap<String,Object> extra) {
		super(context,intent, extra);
		getCodeButtonId = R.id.lanvotec_phonebinding_get_verifycode;
		verifyCodeInputId = R.id.lanvotec_phonebinding_verifycode;
		doneButtonId = R.id.lanvotec_phonebinding_done;
		// passwordInputId is not assigned here, since this page reads no password.
		titleMode = 1;
		// Missing keys leave the defaults in place: bindingType 0 picks the default header, and
		// phoneNumber has to be non-null before onViewCreated calls length().
		if(extra != null){
			if(extra.containsKey("bindingType")){
				bindingType = (Integer) extra.get("bindingType");
			}
			if(extra.containsKey("originController")){
				originController = (KTContainer) extra.get("originController");
			}
			if(extra.containsKey("phoneNumber")){
				phoneNumber = (String) extra.get("phoneNumber");
			}
			if(extra.containsKey("phoneRegionCode")){
				phoneRegionCode = (String) extra.get("phoneRegionCode");
			}
		}
	}
	
	private KTContainer originController;
	
	private ImageView titleIcon;
	private TextView titleView;
	private TextView phoneView;
	private String phoneRegionCode;
	private int bindingType;
	@Override
	protected void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		UserModel user = LoginManager.getLoginUser();
		titleView = (TextView) rootView.findViewById(R.id.kt_tv_title_describe);
		titleIcon = (ImageView) rootView.findViewById(R.id.kt_iv_title_describe);
		phoneView = (TextView) rootView.findViewById(R.id.kt_title_describe_phone);
		// Binding types 2 and 3 have their own text and icon, and anything else uses the default
		// binding text.
		switch(bindingType){
		
		case 2:
			titleView.setText(R.string.kt_verify_mobile);
			titleIcon.setBackgroundResource(R.drawable.kt_icon_reward);
			break;
		
		case 3:
			titleView.setText(R.string.kt_to_verify_number);
			titleIcon.setBackgroundResource(R.drawable.kt_icon_functionality);
			break;
		
		default:
			titleView.setText(R.string.kt_binding_number_to);
			titleIcon.setBackgroundResource(R.drawable.kt_icon_binding_phone_default);
			break;
		}
		// Masking for 8 characters "12345678": start=4, so the result keeps "12", then "****",
		// then substring(6) "78", giving "12****78". Numbers shorter than 4 characters are shown
		// as they are.
		int length = phoneNumber.length();
		StringBuilder sb = new StringBuilder();
		if(length>=4){
			int start = length>>1;	// 中间位置
			String text = sb.append(phoneNumber.substring(0, start-2)).append("****").append(phoneNumber.substring(start+2,length)).toString();
			phoneView.setText(text);
		}else{
			phoneView.setText(phoneNumber);
		}
		// 显示页面前立即发一条顺序验证码
		onClickedView(rootView.findViewById(getCodeButtonId));
		showContentView();
    }

	@Override
	protected void onConfigReady(PageConfig config) {
		super.onConfigReady(config);
		config.layoutRes = R.layout.lanvotec_bind_phone_get_verifycode;
		config.pageName = "bind_phone_verifycode";
		config.trackPageView = true;
		config.clickableIds = new int[] { R.id.lanvotec_phonebinding_done, R.id.lanvotec_phonebinding_get_verifycode };
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
		options.showBackButton = true;
		options.title =  context.getString(R.string.kt_bind_phonenumber);
		return TitleBarFactory.createTitleBar(context, this, options);
	}

	private boolean bindSuccess;
	@Override
	public void onClickedView(View v) {
		super.onClickedView(v);
		int id = v.getId();
		// 点击了完成按钮，去判断验证码是否为空
		if (id == R.id.lanvotec_phonebinding_done) {
			View rootView = this.getView();
			TextView verifycodeEditText = (TextView) rootView
					.findViewById(verifyCodeInputId);
			final String verifyCode = verifycodeEditText.getText().toString();
			// An empty code ends the click silently, and no other input is checked before the
			// request.
			if(TextUtils.isEmpty(verifyCode)){
				return;
			}
			// The password argument is null because this flow binds with the verification code
			// alone.
			addRequestTag(AccountApi.bindAccount(phoneNumber, phoneRegionCode, null, verifyCode,
					new KTNetRequestAdapter() {
						@Override
						public void onFinish(KTNetRequest req,boolean success, Object data, Object error) {
							if(success){
								JSONObject json = (JSONObject) data;
								// A finished request with a "result" other than 1 shows the same
								// error toast as a failed one.
								if(json.optInt("result") == 1){	// success
									UserModel user = LoginManager.getLoginUser();
									user.phoneNumber = phoneNumber;
									user.phoneRegionCode = phoneRegionCode;
									// The same password value of 1 is stored here as on the
									// reset-password page, and then the user is saved.
									user.password = 1;
									LoginManager.saveCurrentLoginUser(getContext());	
									Analytics.showToast(R.string.kt_update_success);
									NotificationCenter.post(new Notification(
											"kt.phone.bind.success"));
									// bindSuccess turns true before leaving the page, which stops
									// onFinish from posting a failure.
									bindSuccess = true;
									if(originController != null){
										PhoneBindingVerifyCodePage.this.returnToOrigin(originController);
									} else {
										// With no origin container, the page sends
										// OverlayController event 1000 tagged
										// "community_notification".
										OverlayController.sendEvent(1000, "community_notification");
									}
								}else{
									PageUtils.showErrorToast(error);
								}
								
							}else{
								PageUtils.showErrorToast(error);
							}
						}

					}));
		}
	}

	@Override
	public void onFinish(Context context) {
		super.onFinish(context);
		// Leaving without a confirmed bind, whether by going back or after an error, posts
		// kt.phone.bind.failure.
		if (!bindSuccess) {
			NotificationCenter.post(new Notification("kt.phone.bind.failure"));
		}
	}
	
}
