/*
 * Signs a user up with a username and password, then switches the same layout into an "email sent"
 * state instead of opening a new page. onViewCreated wires the register button's enable conditions
 * and the terms-agreement link. onClickedView checks the password with Tools.checkPassword and
 * calls LoginManager.loginWithTicket. On success it records the send time in preferences, hides
 * the form fields, shows the user's email, and reveals a confirm button that opens
 * CompleteProfilePage with the same LoginSettings. A "kt.loginregister.finish" notification makes
 * the page call enterWithAnim.
 */
package com.elmetia.account.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.notification.Notification;
import com.lanvotec.util.PreferenceHelper;
import com.lanvotec.util.KeyboardUtils;
import com.elmetia.condition.LengthValidator;
import com.elmetia.condition.TextCondition;
import com.elmetia.condition.Validators;
import com.elmetia.condition.ViewEnabler;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTLinkableTextView;

import java.util.HashMap;

public class RegisterEmailPage extends BasePage {

	/**
	 * Enabler bound to the register view, disposed in onDestroy.
	 */
	private ViewEnabler registerButton;
	private TextView determineButton;
	private TextView registerLinkView;
	private ImageView emailIcon;
	private TextView emailHint;
	private KTLinkableTextView privacyText;
	/**
	 * usernameView and passwordView are looked up on each register click and hidden later by the
	 * success callback.
	 */
	private TextView usernameView;
	private TextView passwordView;
	private TextView descriptionView;

	private LoginSettings loginSettings;

	public RegisterEmailPage(Context context, Intent intent, HashMap<String, Object> data) {
		super(context, intent, data);
		if (data != null) {
			loginSettings = (LoginSettings) data.get("login_settings");
		}
	}

	@Override
	protected void onViewCreated(Context context, final View view) {
		super.onViewCreated(context, view);
		// The cast requires the page to be created with an Activity context.
		final Activity activity = (Activity) context;

		registerButton = new ViewEnabler(view.findViewById(R.id.lanvotec_emailregister_register));
		emailIcon = (ImageView) view.findViewById(R.id.lanvotec_emailicon);
		emailHint = (TextView) view.findViewById(R.id.lanvotec_email_username);
		determineButton = (TextView) view.findViewById(R.id.lanvotec_emailregister_determine);
		// This is the same view as the register button, so hiding it after success hides the
		// button.
		registerLinkView = (TextView) view.findViewById(R.id.lanvotec_emailregister_register);
		descriptionView = (TextView) view.findViewById(R.id.lanvotec_email_description);

		TextCondition rc = new TextCondition((TextView) view.findViewById(R.id.lanvotec_emailregister_username));
		rc.addValidator(Validators.required());
		// The username must be non-empty and 2 to 30 characters long. The password rules come from
		// PageUtils.applyDefaultSettings.
		rc.addValidator(new LengthValidator(2, 30));

		TextCondition pc = new TextCondition((TextView) view.findViewById(R.id.lanvotec_emailregister_password));
		PageUtils.applyDefaultSettings(pc);

		registerButton.addCondition(rc);
		registerButton.addCondition(pc);
		// Evaluates both conditions once, so the button starts in the right state.
		registerButton.refresh();

		privacyText = (KTLinkableTextView) view.findViewById(R.id.lanvotec_emailregister_privacy);
		final String termsText = activity.getString(R.string.kt_terms_agreement);
		final String termsLink = activity.getString(R.string.kt_terms_agreement_link);
		// Only termsLink is clickable inside termsText. Clicks that report any other string fail
		// the equals check and do nothing.
		privacyText.addLinkText(termsLink);
		privacyText.setOnTextLinkClickListener(new KTLinkableTextView.OnTextLinkClickListener() {

			@Override
			public void onTextLinkClick(View textView, String clickedString) {
				if (termsLink.equals(clickedString)) {
					KeyboardUtils.hideKeyboard(view);
					addRequestTag(PageUtils.requestTermsAgreement(getContext(), RegisterEmailPage.this));
					// Redraws the link text after the click.
					privacyText.invalidate();
				}
			}
		});

		privacyText.setLinkableText(termsText);

		showContentView();
	}

	@Override
	public void onClickedView(View v) {
		int id = v.getId();
		if (id == R.id.lanvotec_emailregister_register) {
			usernameView = (TextView) getView().findViewById(R.id.lanvotec_emailregister_username);
			// The username is trimmed but the password is sent as typed, so leading or trailing
			// spaces count as part of the password.
			String userName = usernameView.getText().toString().trim();
			passwordView = (TextView) getView().findViewById(R.id.lanvotec_emailregister_password);
			String password = passwordView.getText().toString();
			// No request is made when checkPassword rejects the password.
			if (Tools.checkPassword(getContext(), password)) {
				this.hideLoading();
				int request = LoginManager.loginWithTicket(userName, password, new KTAccountManager.KTLoginListener() {
					@Override
					public void onLoginResult(boolean isOK, KTUser user, KTError error) {
						cancelLoading();
						if (isOK) {
							SharedPreferences preferences = PreferenceHelper.getPreferences(AppContext.getContext());
							SharedPreferences.Editor editor = preferences.edit();
							// Stores the current time in milliseconds under lastEmailSendTime in
							// the shared preferences.
							editor.putLong("lastEmailSendTime", System.currentTimeMillis());
							PreferenceHelper.apply(editor);

							emailIcon.setBackgroundResource(R.drawable.kt_icon_email_sent);
							emailHint.setVisibility(View.VISIBLE);
							// The hint keeps its layout text when the logged-in user has no email.
							if(!TextUtils.isEmpty(LoginManager.getLoginUser().email)){
								emailHint.setText(LoginManager.getLoginUser().email);
							}
							determineButton.setVisibility(View.VISIBLE);
							privacyText.setVisibility(View.GONE);
							usernameView.setVisibility(View.GONE);
							passwordView.setVisibility(View.GONE);
							registerLinkView.setVisibility(View.GONE);
							
							descriptionView.setText(R.string.kt_verification_email);
							// The confirm listener is attached only after a successful result. It
							// passes the page's login_settings on to CompleteProfilePage.
							determineButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									HashMap<String, Object> extras = new HashMap<String, Object>();
									extras.put("login_settings", loginSettings);
									CompleteProfilePage page = new CompleteProfilePage(getContext(), null, extras);
									showPageWithAnim(getContext(), page);
								}
							});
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
		config.layoutRes = R.layout.lanvotec_register_with_email;
		config.pageName = "register_email";
		config.trackPageView = true;
		// Only the register button is listed here; determineButton gets its own listener after
		// success.
		config.clickableIds = new int[] { R.id.lanvotec_emailregister_register };

	}

	@Override
	protected String[] getEventNames() {
		// Subscribes to the same event name that handleNotification checks.
		return new String[] { "kt.loginregister.finish" };
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarFactory.TitleBarOptions settings = new TitleBarFactory.TitleBarOptions();
		settings.showBackButton = true;
		settings.title = context.getString(R.string.kt_sign_up_elmetia);
		return TitleBarFactory.createTitleBar(context, this, settings);
	}

	@Override
	public void onDestroy(Context context) {
		registerButton.dispose();
		super.onDestroy(context);
	}

}
