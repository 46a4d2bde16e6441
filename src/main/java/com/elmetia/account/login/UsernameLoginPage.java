/*
 * Signs a user in with a username or email and a password. onViewCreated gives a ViewEnabler on
 * the login button two TextConditions. It hides the phone-login link when BindingState.getRegion()
 * is not 0, and pre-fills the username from the last login or from a name passed in viewData. The
 * login click checks the password length, calls LoginManager.loginWithUsername and, on success,
 * hands off to LoginManager.finishLogin. Repeated errors with code 150202 open a dialog that leads
 * to ResetPasswordAccountPage; failCount and lastUsername keep that state across clicks.
 */
package com.elmetia.account.login;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elmetia.condition.LengthValidator;
import com.elmetia.condition.TextCondition;
import com.elmetia.condition.UsernameValidator;
import com.elmetia.condition.ViewEnabler;
import com.elmetia.core.BindingState;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTUser;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.tools.Tools;
import com.elmetia.widget.DialogBuilder;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * 用户名/邮箱登录
 * 
 */
@TargetApi(5)
public class UsernameLoginPage extends BasePage {

    /**
     * True when the region is 0; this chooses the pre-fill source, the hint and whether the
     * phone-login link shows.
     */
    private boolean emailLogin;
    private ViewEnabler inputValidator;
    /**
     * Counts 150202 errors since it was last reset to 0, across different usernames.
     */
    private int failCount = 0;
    /**
     * The username of the most recent 150202 failure that differed from the one before it; cleared
     * in onDestroy.
     */
    private String lastUsername;
    private EditText usernameInput;

    private LoginSettings loginSettings;

    // the name a password retrieval hands over ("userName"), shown in place of the last login's
    private String userName;

    public UsernameLoginPage(Context context, Intent data, HashMap<String, Object> viewData) {
        // viewData must be non-null; the settings are read under "settings", while the pages this
        // one opens get them under "login_settings".
        super(context, data, viewData);
        this.loginSettings = (LoginSettings) viewData.get("settings");
        this.userName = (String) viewData.get("userName");
    }

    /**
     * 验证密码规则
     * 
     * @param context
     * @param username
     * @param password
     * @return
     */
    private boolean checkPasswordRule(Context context, String username, String password) {
        boolean evaluate = true;
        // 判断密码规则
        Activity activity = (Activity) context;
        // context must be an Activity. Lengths from 6 to 18 inclusive, as measured by
        // Tools.getLength, pass; e.g. length 5 or 19 shows the rule toast and returns false, so no
        // request is sent.
        if (Tools.getLength(password) > 18 || Tools.getLength(password) < 6) {
            Analytics.showToast(Analytics.format(activity.getString(R.string.kt_rule_password), new Object[] { 6,
                    18 }));
            evaluate = false;
        }
        return evaluate;
    }

    /**
     * 判断是由数字组成
     * 
     * @param string
     * @return 由纯数字组成返回true
     */
    public static boolean isNumeric(String string) {
        // Matches the whole string against zero or more ASCII digits, so "" and "123" count as
        // numeric and "12a" does not.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(string).matches();
    }

    /**
     * Builds and shows the dialog for repeated failures: cancel has an empty listener, and the
     * positive button opens ResetPasswordAccountPage with the settings and, if not empty, the
     * typed username under "data".
     */
    private void updateCloseButton() {
        final Context context = getContext();
        DialogBuilder b = new DialogBuilder(context, R.layout.lanvotec_dialog);
        b.setMessage(context.getString(R.string.kt_warning_retrieve_password_after_login_failure));
        b.setNegativeButton(context.getString(R.string.kt_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        b.setPositiveButton(context.getString(R.string.kt_retrieve_password), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 找回密码
                String text = usernameInput.getText().toString();
                HashMap<String, Object> viewData = new HashMap<String, Object>();
                viewData.put("login_settings", loginSettings);
                if (!TextUtils.isEmpty(text)) {
                    viewData.put("data", text);
                }
                ResetPasswordAccountPage page = new ResetPasswordAccountPage(getContext(), null, viewData);
                showPageWithAnim(getContext(), page);
            }
        });
        b.show();
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        emailLogin = BindingState.getRegion() == 0;
        inputValidator = new ViewEnabler(view.findViewById(R.id.lanvotec_usernamelogin_login));

        TextCondition name = new TextCondition((TextView) view.findViewById(R.id.lanvotec_usernamelogin_username));
        name.addValidator(UsernameValidator.create());
        // The username must pass UsernameValidator and be 2 to 30 long; the password's conditions
        // come from PageUtils.applyDefaultSettings.
        name.addValidator(new LengthValidator(2, 30));

        TextCondition pwd = new TextCondition((TextView) view.findViewById(R.id.lanvotec_usernamelogin_password));
        PageUtils.applyDefaultSettings(pwd);
        inputValidator.addCondition(name);
        inputValidator.addCondition(pwd);

        TextView toPhonelogin = (TextView) view.findViewById(R.id.lanvotec_usernamelogin_to_phonelogin);
        usernameInput = (EditText) view.findViewById(R.id.lanvotec_usernamelogin_username);
        // Outside region 0 the phone-login link is hidden and the hint asks for a username or
        // email.
        if (!emailLogin) {
            toPhonelogin.setVisibility(View.GONE);
            usernameInput.setHint(R.string.kt_reset_enter_username_with_email);
        }

        if (usernameInput != null) {
            // Region 0 pre-fills the last username, other regions the last email.
            String lastLoginName = emailLogin ? LoginManager.getLastLoginUsername() : LoginManager.getLastLoginEmail();
            if (!TextUtils.isEmpty(lastLoginName)) {
                // "ID" followed only by digits is not pre-filled: "ID12345" and a bare "ID" leave
                // the field empty, while "IDA7" or "alice" are filled in.
                if (lastLoginName.startsWith("ID")) {
                    if (!isNumeric(lastLoginName.substring(2))) {
                        usernameInput.setText(lastLoginName);
                    } else {
                        usernameInput.setText("");
                    }
                } else {
                    usernameInput.setText(lastLoginName);
                }
            }
            // Set after the last login name, so a name passed in viewData takes precedence.
            if (userName != null) {
                usernameInput.setText(userName);
            }
        }

        EditText passwordInput = (EditText) view.findViewById(R.id.lanvotec_usernamelogin_password);
        passwordInput.setTypeface(Typeface.DEFAULT);
        // The typeface is set first, and the transformation then masks the typed characters.
        passwordInput.setTransformationMethod(new PasswordTransformationMethod());

        // Runs after pre-filling, so the button's enabled state matches the text already in the
        // fields.
        inputValidator.refresh();
        showContentView();
    }

    @Override
    public void onClickedView(View view) {
        Context context = getContext();
        int id = view.getId();
        if (id == R.id.lanvotec_usernamelogin_login) {
            adjustLayout();
            final View rootView = getView();
            EditText username = (EditText) rootView.findViewById(R.id.lanvotec_usernamelogin_username);
            EditText password = (EditText) rootView.findViewById(R.id.lanvotec_usernamelogin_password);
            final String fUsername = username.getEditableText().toString();
            final String fPassword = password.getEditableText().toString();
            // 验证密码规则
            if (checkPasswordRule(context, fUsername, fPassword)) {
                hideLoading();
                addRequestTag(LoginManager.loginWithUsername(fUsername, fPassword, new KTAccountManager.KTLoginListener() {

                    @Override
                    public void onLoginResult(boolean success, KTUser user, KTError error) {
                        cancelLoading();
                        if (success) {
                            if (ElmeTia.isShowing()) {
                                Analytics.showToast(Analytics
                                        .format(AppContext.getContext().getString(R.string.kt_login_welcome), new Object[] { user.getNickname() }));
                            }
                            // 最后一步
                            LoginManager.finishLogin(getContext(), loginSettings, UsernameLoginPage.this);
                        } else {
                            int code = error.code;
                            // Trace: "a" fails (count 1, lastUsername becomes "a", toast), then
                            // "a" fails again (count 2, same name, so the dialog opens and the
                            // count resets to 0).
                            if (code == 150202) {
                                failCount++;
                                if (fUsername.equals(lastUsername)) {
                                    if (failCount >= 2) {
                                        updateCloseButton();
                                        failCount = 0;
                                    } else {
                                        Analytics.showToast(error.description);
                                    }
                                } else {
                                    // A new name replaces lastUsername but keeps failCount; "a",
                                    // then "b", then "b" failing reaches 3 and opens the dialog.
                                    lastUsername = fUsername;
                                    Analytics.showToast(error.description);
                                }
                            } else {
                                Analytics.showToast(error.description);
                            }
                        }
                    }
                }));
            }
            /**
             * 找回密码-用户名
             */
        } else if (id == R.id.lanvotec_usernamelogin_forgetpassword) {
            // Sends the same data as the dialog's retrieve button.
            String input = usernameInput.getText().toString();
            HashMap<String, Object> viewData = new HashMap<String, Object>();
            viewData.put("login_settings", loginSettings);
            if (!TextUtils.isEmpty(input)) {
                viewData.put("data", input);
            }
            ResetPasswordAccountPage accountPage = new ResetPasswordAccountPage(getContext(), null, viewData);
            showPageWithAnim(getContext(), accountPage);
        } else if (id == R.id.lanvotec_usernamelogin_to_phonelogin) {
            HashMap<String, Object> nextData = new HashMap<String, Object>();
            nextData.put("login_settings", loginSettings);
            PhoneLoginPage nextPage = new PhoneLoginPage(getContext(), null, nextData);
            showPageWithAnim(getContext(), nextPage);
            // The phone page is shown before this page exits.
            exitWithAnim(getContext());
        }
    }

    @Override
    protected void onConfigReady(PageConfig config) {
        super.onConfigReady(config);
        config.layoutRes = R.layout.lanvotec_login_with_username;
        config.pageName = "login_username";
        config.trackPageView = true;

        config.clickableIds = new int[] { R.id.lanvotec_usernamelogin_login, R.id.lanvotec_usernamelogin_forgetpassword,
                R.id.lanvotec_usernamelogin_to_phonelogin, };
    }

    @Override
    protected String[] getEventNames() {
        String[] names = { "kt.snslogin.request" };
        return names;
    }

    @Override
    protected View createTitleBar(Context context) {
        // A title bar is built only when SSO is disabled or the mode is 1; otherwise none is
        // returned.
        boolean showSwitchUser = LoginManager.isSsoEnabled() && loginSettings.mode != 1;
        if (!showSwitchUser) {
            TitleBarFactory.TitleBarOptions option = new TitleBarFactory.TitleBarOptions();
            option.showBackButton = true;
            option.title = context.getString(R.string.kt_login);
            return TitleBarFactory.createTitleBar(context, this, option);
        }
        return null;
    }

    @Override
    public void onDestroy(Context context) {
        // Cleared so that a later failure is not compared with a name from this page's earlier
        // life.
        lastUsername = null;
        super.onDestroy(context);
    }
}
