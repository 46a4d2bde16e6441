/*
 * Handles the get-code button of the binding pages. A click on the view whose id is
 * getCodeButtonId disables that button and asks service/sms/verifycode for a code with the bind
 * action, using the stored region code and the subclass's phoneNumber. The button is enabled again
 * when the request finishes, whatever the outcome, and a failure shows an error toast.
 * returnToOrigin pops the navigator until origin is on top.
 */
package com.elmetia.account.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.page.BasePage;
import com.elmetia.widget.ExpressionPanel;
import com.elmetia.widget.KTContainer;

import java.util.HashMap;

/**
 * Base of the pages that bind a phone number to the logged-in account once it is checked: the
 * button that sends the SMS verify code to the number (params "phoneNumber" and
 * "phoneRegionCode"), and the way back to the page the binding started from. Subclasses set the
 * view ids in their constructor and send account/bind on their done button.
 */
public class BindAccountController extends BasePage {

	/**
	 * The "action" of service/sms/verifycode for a code that binds a number to the account.
	 */
	private static final int SMS_ACTION_BIND = 3;

	/**
	 * Zero until a subclass constructor assigns them; only getCodeButtonId is compared with
	 * clicked views here.
	 */
	protected int getCodeButtonId;
	protected int verifyCodeInputId;
	protected int doneButtonId;
	protected int passwordInputId;

	/**
	 * How the subclass titles the page (1 = the binding title with its icon).
	 */
	protected int titleMode;

	/**
	 * Sent as the number to verify, so the subclass must fill it before the get-code click;
	 * otherwise null is sent.
	 */
	protected String phoneNumber;

	private String regionCode;

	public BindAccountController(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		if (params != null) {
			// Without params, or without the key, regionCode stays null and is sent as null.
			regionCode = (String) params.get("phoneRegionCode");
		}
	}

	@Override
	public void onClickedView(View v) {
		super.onClickedView(v);
		if (v != null && v.getId() == getCodeButtonId) {
			final View button = v;
			// Disabled before the request starts, so repeated taps cannot ask for a second code
			// while one is in flight; onFinish re-enables it after success and failure alike.
			button.setEnabled(false);
			addRequestTag(AccountApi.sendSmsVerifyCode(regionCode, phoneNumber, SMS_ACTION_BIND, new KTNetRequestAdapter() {
				@Override
				public void onFinish(KTNetRequest request, boolean success, Object result, Object error) {
					button.setEnabled(true);
					if (!success) {
						PageUtils.showErrorToast(error);
					}
				}
			}));
		}
	}

	/**
	 * Takes the binding pages off the panel, down to the page the binding started from.
	 */
	protected void returnToOrigin(KTContainer origin) {
		ExpressionPanel panel = getDefaultNavigator();
		// Stops when origin is on top, when one page is left (the panel is never emptied) or when
		// there is no navigator. If origin is not on the panel, it pops down to the last page.
		while (panel != null && panel.getPageCount() > 1 && panel.getTopPage() != origin) {
			panel.popPage(getContext());
		}
	}

}
