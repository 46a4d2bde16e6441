/*
 * Builds one account-editing screen whose mode comes from the intent's "type" extra: 0 changes the
 * password, 1 the nickname, 2 binds an email and 4 changes the username. After the page view is
 * created, bindViews hides every widget. The mode's setup method then reveals only its own inputs
 * and installs a throttled confirm handler, and updateInputs ties the confirm button's enabled
 * state to those inputs. Each handler validates locally and sends one AccountApi request; on
 * success it updates the logged-in user or pushes the next email page. The emailBindPending flag,
 * cleared in onStart and set when the email flow moves on, decides whether onFinish posts an
 * email-bind failure notification.
 */
package com.elmetia.phonebinding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KeyboardUtils;
import com.lanvotec.util.PreferenceHelper;
import com.elmetia.account.api.AccountApi;
import com.elmetia.condition.EmailCondition;
import com.elmetia.condition.LengthValidator;
import com.elmetia.condition.TextCondition;
import com.elmetia.condition.ViewEnabler;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserModel;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.tools.Tools;

import java.util.HashMap;

import org.json.JSONObject;

public class UserInfoEditPage extends BasePage {
	private EditText inputOne;
	private EditText inputTwo;

	private TextView confirmButton;
	private TextView titleText;
	private TextView emailTitle;
	/**
	 * Chooses the email-mode banner: 2 and 3 each pick their own icon and text, and any other
	 * value, including this default of 1, uses the generic email icon and text.
	 */
	private int bindingType = 1;
	private ImageView iconView;
	/**
	 * True once the email flow has pushed a follow-up page; onStart clears it, and onFinish posts
	 * the failure notification only while it is false.
	 */
	private boolean emailBindPending;
	
	/**
	 * Login user captured at construction; the nickname and username modes read its fields and
	 * update it after a successful request, so they expect a user to be logged in.
	 */
	private UserModel userInfo;
	private HashMap<String, Object> params;
	/**
	 * Mode selector read from the intent; 3 only affects the title bar, and values other than 0,
	 * 1, 2 and 4 reveal no inputs.
	 */
	private int type;

	public UserInfoEditPage(Context context, Intent pageIntent, HashMap<String, Object> params) {
		super(context, pageIntent, params);
		Intent intent = pageIntent;
		// A missing extra defaults to 0, the password mode.
		type = intent.getIntExtra("type", 0);
		userInfo = LoginManager.getLoginUser();
		if (params != null) {
			this.params = params;
			// bindingType must be stored as an Integer; any other value type fails the cast with a
			// ClassCastException.
			if (params.containsKey("bindingType"))
				bindingType = (Integer) params.get("bindingType");
		}
	}

	/**
	 * Enables the confirm button only while every added condition passes, and refresh applies the
	 * current state at once. This must run after the mode's setup method, because inputTwo's
	 * condition exists only when that method has already made the field visible. That is the case
	 * in password mode and never in email mode.
	 */
	private void updateInputs(int type) {
		ViewEnabler enabler = new ViewEnabler(confirmButton);
		// Usernames allow 1 to 30 characters and nicknames 1 to 128.
		LengthValidator length = new LengthValidator(1,
				type == 4 ? 30 : 128);
		TextCondition inputOneCond = new TextCondition(inputOne);
		TextCondition inputTwoCond = (inputTwo.getVisibility() == View.VISIBLE) ? new TextCondition(
				inputTwo) : null;
		switch (type) {
			case 0: {// 修改密码
				PageUtils.applyDefaultSettings(inputOneCond);
				PageUtils.applyDefaultSettings(inputTwoCond);
				enabler.addCondition(inputTwoCond);
				break;
			}
			case 1: {// 修改昵称
				inputOneCond.addValidator(length);
				break;
			}
			case 2: {// 绑定邮箱
				inputOneCond.addValidator(EmailCondition.create());
				if (inputTwoCond != null) {
					PageUtils.applyDefaultSettings(inputTwoCond);
					enabler.addCondition(inputTwoCond);
				}
				break;
			}
			case 4: {// 修改用户名
				inputOneCond.addValidator(length);
				break;
			}
		}
		// inputOne's condition is added unconditionally, so in password mode both fields must pass
		// before the button enables.
		enabler.addCondition(inputOneCond);
		enabler.refresh();
	}

	private boolean isValidEmail(String email) {
		if (TextUtils.isEmpty(email)) {
			Analytics.showToast(R.string.kt_input_email);
			return false;
		}
		if (!email
				.matches("^([a-zA-Z0-9_.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+$")) {
			Analytics.showToast(R.string.kt_invalid_email_format);
			return false;
		}
		return true;
	}

	/**
	 * Rejects only empty input; the 128-character cap comes from the validator attached in
	 * updateInputs.
	 */
	private boolean isValidNickname(String nick) {
		if (TextUtils.isEmpty(nick)) {
			Analytics.showToast(R.string.kt_input_nickname);
			return false;
		}
		return true;
	}
	
	/**
	 * Accepts 3 to 20 ASCII letters or digits; "ab" and "user_1" are both rejected with the same
	 * prompt used for empty input.
	 */
	private boolean isValidUsername(String nick) {
		if (TextUtils.isEmpty(nick)) {
			Analytics.showToast(R.string.kt_input_username);
			return false;
		}
		if(!nick.matches("(^[A-Za-z0-9]{3,20}$)"))
		{
			Analytics.showToast(R.string.kt_input_username);
			return false;
		}
		return true;
	}

	/**
	 * Checks one password field against a rule of 6 to 18 characters, as measured by
	 * Tools.getLength, made only of ASCII letters and digits. The outer test passes whenever the
	 * second field is showing, as it is in password mode, so even empty input reaches the length
	 * check there. An input such as "abc-1234" that passes the length check still fails the
	 * character rule because of '-'.
	 */
	private boolean isValidPassword(String pass) {
		Context context = getContext();
		int len = Tools.getLength(pass);
		if ((inputTwo != null && inputTwo.getVisibility() != View.GONE) || (pass != null && pass.length() >= 1)) {
			if (len > 18 || len < 6) {
				String err = Analytics.format(context.getString(R.string.kt_rule_password), new Object[]{6, 18});
				Analytics.showToast(err);
				return false;
			}
			if (!pass.matches("^[a-zA-Z0-9]+$")) {
				Analytics.showToast(R.string.kt_rule_password_character);
				return false;
			}
			return true;
		}
		// Reached only when the second field is hidden and the input is empty; it reports the same
		// length rule.
		String err = Analytics.format(context.getString(R.string.kt_rule_password), new Object[]{6, 18});
		Analytics.showToast(err);
		return false;
	}

	private void setTitle(String str) {
	}

	/**
	 * Runs the setup method for the current mode, which reveals its widgets and installs the
	 * confirm handler, then attaches validation; type 3 gets only updateInputs.
	 */
	private void showAddButton() {

		if (type == 0) {
			flushPendingNotifications();
		} else if (type == 1) {
			updateCloseButton();
		} else if (type == 2) {
			getNavigator();
		} else if (type == 4) {
			updateStatusBarMargin();
		}
		updateInputs(type);
	}

	/**
	 * bindViews must come first, because it looks up and hides the widgets that the mode setup
	 * then reveals.
	 */
	@Override
	protected void onViewCreated(Context context, View page) {
		super.onViewCreated(context, page);
		bindViews(page);
		showAddButton();
		showContentView();
	}

	/**
	 * Hides the keyboard before leaving; the success callbacks call this to close the page.
	 */
	@Override
	public void transitionToPage(Context context, Animation enterAnim, Animation exitAnim) {
		KeyboardUtils.hideKeyboard(inputOne);
		super.transitionToPage(context, enterAnim, exitAnim);
	}

	/**
	 * Every mode shares one layout. Only modes 0, 1, 2 and 4 set a page name and page-view
	 * tracking, so type 3 keeps whatever the base config holds.
	 */
	@Override
	protected void onConfigReady(PageConfig config) {
		super.onConfigReady(config);
		config.layoutRes = R.layout.lanvotec_user_set_info_layout;
		if (type == 0) { // 修改密码
			config.pageName = "change_password";
			config.trackPageView = true;
		} else if (type == 1) {// 修改昵称
			config.pageName = "change_nickname";
			config.trackPageView = true;
		} else if (type == 2) {// 绑定邮箱
			config.pageName = "bind_email";
			config.trackPageView = true;
		} else if (type == 4) {// 修改用户名
			config.pageName = "change_username";
			config.trackPageView = true;
		}
	}

	/**
	 * Type 3 reuses the password title, and any other unmatched type leaves the title unset.
	 */
	@Override
	protected View createTitleBar(Context context) {
		TitleBarFactory.TitleBarOptions titleOptions = new TitleBarFactory.TitleBarOptions();
		titleOptions.showBackButton = true;
		if (type == 0) {// 修改密码
			titleOptions.title = context.getString(R.string.kt_set_password);
		} else if (type == 1) {// 修改昵称
			titleOptions.title = context.getString(R.string.kt_create_nickname);
		} else if (type == 2) {// 绑定邮箱
			titleOptions.title = context.getString(R.string.kt_bind_email);
		} else if (type == 3) {
			titleOptions.title = context.getString(R.string.kt_set_password);
		} else if (type == 4) {// 修改用户名
			titleOptions.title = context.getString(R.string.kt_create_username);
		}
		return TitleBarFactory.createTitleBar(context, this, titleOptions);
	}

	/**
	 * Hides every input, label and the confirm button, so each mode shows only what it reveals;
	 * the icon view keeps its layout visibility.
	 */
	public void bindViews(final View v) {
		inputOne = (EditText) v.findViewById(R.id.lanvotec_user_change_edit_one);
		inputTwo = (EditText) v.findViewById(R.id.lanvotec_user_change_edit_two);
		confirmButton = (TextView) v.findViewById(R.id.lanvotec_confrim);
		iconView = (ImageView) v.findViewById(R.id.kt_iv_title_describe);
		titleText = (TextView) v.findViewById(R.id.lanvotec_title_describe);
		emailTitle = (TextView) v.findViewById(R.id.kt_title_describe_email);
		confirmButton.setVisibility(View.GONE);
		titleText.setVisibility(View.GONE);
		inputOne.setVisibility(View.GONE);
		inputTwo.setVisibility(View.GONE);
		emailTitle.setVisibility(View.GONE);
	}


	/**
	 * Posts "kt.email.bind.failure" whenever the page finishes without the email flow having
	 * pushed a follow-up page, including in the non-email modes.
	 */
	@Override
	public void onFinish(Context context) {
		super.onFinish(context);

		if(!emailBindPending){
			NotificationCenter.postByName("kt.email.bind.failure");
		}
	}
	
	/**
	 * Clears the flag each time the page starts, so a later finish reports failure unless the flow
	 * moves on again.
	 */
	@Override
	public void onStart(Context context) {
		super.onStart(context);
		emailBindPending = false;
	}

	/**
	 * Nickname mode: prefills the current nickname and, on confirm, sends the edited value.
	 */
	public void updateCloseButton() {//修改昵称
		final Context context = getContext();
		inputOne.setVisibility(View.VISIBLE);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText(R.string.kt_tip_change_nickname);
		setTitle(context.getString(R.string.kt_create_nickname));
		String err = Analytics.format(context.getString(R.string.kt_input_nickname), new Object[]{1, 128});
		inputOne.setHint(err);
		inputOne.setText(userInfo.nickname);
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				KeyboardUtils.hideKeyboard(inputOne);
				if (isValidNickname(inputOne.getText().toString())) {
					// The request carries a copy, so userInfo keeps the old nickname unless the
					// server accepts the change.
					UserModel userInfoCopy = userInfo.copy();
					userInfoCopy.nickname = inputOne.getText().toString();
					// This shows the loading indicator, then the callback cancels it.
					hideLoading();
					int reqId = AccountApi.modifyProfile(userInfoCopy, null,
							new KTNetRequestAdapter() {
								@Override
								public void onFinish(KTNetRequest request,
										boolean statusOK, Object result,
										Object status) {
									// Dismisses the loading indicator first, whatever the outcome.
									cancelLoading();
									if (statusOK) {
										final UserModel resultProfile = (UserModel) result;
										// Stores the nickname the server returns rather than the
										// typed one, in both the page's user and the saved login
										// user; the change notification is posted only when a
										// login user exists.
										userInfo.nickname = resultProfile.nickname;
										UserModel loginUser = LoginManager.getLoginUser();
										if (loginUser != null) {
										loginUser.nickname = resultProfile.nickname;
										LoginManager.saveCurrentLoginUser(getContext());
										NotificationCenter.postByName("kt.nickname.changed");
										}
										UserInfoEditPage.this.transitionToPage(AppContext.getContext(), null, null);
									} else {
										PageUtils.showErrorToast(status);
									}
								}
							});
					// Registers the request id with the page.
					addRequestTag(reqId);
				}
			}
		});
	}
	
	/**显示用户名设置页面*/
	public void updateStatusBarMargin() {//修改用户名
		// Username mode: prefills the current newUsername field and, on confirm, sends the edited
		// value through AccountApi.renameUser.
		final Context context = getContext();
		setTitle(context.getString(R.string.kt_create_username));
		inputOne.setVisibility(View.VISIBLE);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText(R.string.kt_create_username_tip);
		String err = Analytics.format(context.getString(R.string.kt_input_username), new Object[]{1, 128});
		inputOne.setHint(err);
		inputOne.setText(userInfo.newUsername);
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				KeyboardUtils.hideKeyboard(inputOne);
				if (isValidUsername(inputOne.getText().toString())) {
					UserModel userInfoCopy = userInfo.copy();
					userInfoCopy.newUsername = inputOne.getText().toString();
					hideLoading();
					int reqId = AccountApi.renameUser(userInfoCopy,
							new KTNetRequestAdapter() {
								@Override
								public void onFinish(KTNetRequest request,
										boolean statusOK, Object result,
										Object status) {
									cancelLoading();
									if (statusOK) {
										// On success the returned username is remembered under
										// "kt_last_login_username" when it is non-empty; the
										// editor is committed either way.
										SharedPreferences.Editor editor = PreferenceHelper.getEditor(AppContext.getContext());
										final UserModel resultProfile = (UserModel) result;
										userInfo.newUsername = resultProfile.newUsername;
										if (!TextUtils.isEmpty(userInfo.newUsername)) {
											editor.putString("kt_last_login_username",userInfo.newUsername);
										}
										PreferenceHelper.commit(editor);

										// The login user is updated and saved, and
										// "kt.username.changed" posted, only when someone is still
										// logged in.
										UserModel loginUser = LoginManager.getLoginUser();
										if (loginUser != null) {
										loginUser.newUsername = resultProfile.newUsername;
										LoginManager.saveCurrentLoginUser(getContext());
										NotificationCenter.postByName("kt.username.changed");
										}
										UserInfoEditPage.this.transitionToPage(AppContext.getContext(), null, null);
									} else {
										// Failures whose status is not a KTError show no toast.
										if(status instanceof KTError){
											KTError kterror = (KTError) status;
											PageUtils.showErrorToast(status);
										}
									}
								}
							});
					addRequestTag(reqId);
				}
			}
		});
	}

	/**显示密码设置输入框*/
	public void flushPendingNotifications() {//修改密码
		// Password mode shows both fields: inputOne takes the old password, masked and capped at
		// 18 characters, and inputTwo takes the new one.
		final Activity activity = (Activity) getContext();
		setTitle(activity.getString(R.string.kt_set_password));
		inputOne.setVisibility(View.VISIBLE);
		inputTwo.setVisibility(View.VISIBLE);
		inputOne.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		inputOne.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				18) });
		inputOne.setHint(activity.getString(R.string.kt_input_oldpassword));
		inputTwo.setHint(activity.getString(R.string.kt_input_newpassword));
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				KeyboardUtils.hideKeyboard(getView());
				String oldPassword = inputOne.getText().toString();
				String newPassword = inputTwo.getText().toString();
				// Both passwords must pass the rules and must differ; for example, old "abc123"
				// with new "abc123" stops with a warning before any request is sent.
				if (isValidPassword(oldPassword)
						&& isValidPassword(newPassword)) {
					if (newPassword.equals(oldPassword)) {
						Analytics.showToast(R.string.kt_warning_same_oldpassword_and_newpassword);
						return;
					}
					// This mode shows no loading indicator; success shows a toast and leaves the
					// page.
					int reqId = AccountApi.resetPassword(oldPassword,
							newPassword, new KTNetRequestAdapter() {
								@Override
								public void onFinish(KTNetRequest request,
										boolean statusOK, Object result,
										Object status) {
									if (statusOK) {
										Analytics.showToast(R.string.kt_update_success);
										UserInfoEditPage.this.transitionToPage(AppContext.getContext(), null, null);
									} else {
										PageUtils.showErrorToast(status);
									}
								}
							});
					addRequestTag(reqId);
				}
			}
		});
	}

	/**
	 * Email-binding mode: picks the banner from bindingType, then on confirm asks the server
	 * whether the email can be bound and branches on the integer "result" in the JSON reply.
	 */
	public void getNavigator() {
		int iconRes, titleRes;
		switch (bindingType) {
			case 2:
				iconRes = R.drawable.kt_icon_reward;
				titleRes = R.string.kt_enter_email_reward;
				break;
			case 3:
				iconRes = R.drawable.kt_icon_functionality;
				titleRes = R.string.kt_to_enter_email;
				break;
			default:
				iconRes = R.drawable.kt_icon_email;
				titleRes = R.string.kt_binding_email_to;
		}
		iconView.setBackgroundResource(iconRes);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText(titleRes);
		final Activity activity = (Activity) getContext();
		setTitle(activity.getString(R.string.kt_setting_security));
		inputOne.setVisibility(View.VISIBLE);
		inputOne.setHint(activity.getString(R.string.kt_input_email));
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				// The keyboard is hidden only when some view in the activity holds focus.
				if (activity.getCurrentFocus() != null)
					KeyboardUtils.hideKeyboard(inputOne);
				final String email = inputOne.getText().toString();
				if (isValidEmail(email)) {
					AccountApi.checkBindAccount(email, null,
							new KTNetRequestAdapter() {
								@Override
								public void onFinish(KTNetRequest request,
										boolean statusOK, Object result,
										Object status) {
									if (statusOK) {
										// optInt yields 0 when "result" is absent; 0 and values
										// above 2 match no branch, so in those cases only the
										// email label is hidden.
										int json =
												((JSONObject) result).optInt("result");
										emailTitle.setVisibility(View.GONE);
										// A negative result means the email is already registered:
										// it is shown in the email label, the input is cleared and
										// the banner text is changed.
										if (json < 0) {
											emailTitle.setVisibility(View.VISIBLE);
											emailTitle.setText(email);
											inputOne.setText(null);
											titleText.setText(R.string.kt_email_already_registered);
										} else if (json == 2) {
											if (params == null)
												params = new HashMap<String,
														Object>();
											params.put("email", email);
											emailBindPending = true;
											SetPasswordPage pageOne = new
													SetPasswordPage(getContext(),
													null, params);
											UserInfoEditPage.this.pushPage(pageOne);
										} else if (json == 1) {
											AccountApi.bindAccount(email,
													null, null, null, new KTNetRequestAdapter() {
												@Override
												public void onFinish(KTNetRequest request, boolean statusOK, Object result, Object status) {
													if(statusOK){
														int reslut = ((JSONObject) result).optInt("result");
														if(reslut == 1){
															UserModel loginUser =LoginManager.getLoginUser();
															loginUser.email = email;
															loginUser.password=1;
															LoginManager.saveCurrentLoginUser(getContext());
															emailBindPending = true;
															if(params == null){
																params = new HashMap<String, Object>();
															}
															params.put("email", email);
															EmailBindSuccessPage successPage = new EmailBindSuccessPage(getContext(),null, params);
															UserInfoEditPage.this.pushPage(successPage);
														}else{
															PageUtils.showErrorToast(status);
														}
													}else{
														PageUtils.showErrorToast(status);
													}
												}
											});
										}
									} else {
										PageUtils.showErrorToast(status);
									}
								}
							});
				}
			}
		});
	}

}
