/*
 * Shows the result of a failed security check and offers either a retry or a way back to the login
 * page. The constructor takes the user and the login settings from viewData. onViewCreated turns
 * the user's verify count into the message text and picks which action block is visible. Leaving,
 * by a button or by this page being resumed after it was already shown, removes
 * loginSettings.returnPage and posts "kt.sso.failure", a name this page also lists in
 * getEventNames and handles in handleNotification.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.login.LoginSettings;
import com.elmetia.model.SsoUser;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;

import java.util.HashMap;

/**
 * 登录安全验证-失败
 * 
 */
public class SecureAuthenticationFailedPage extends BasePage {

    private SsoUser userModel;
    private int failedCount;
    LoginSettings loginSettings;
    /**
     * False until the first onResume, so that call can be told apart from a later return to this
     * page.
     */
    private boolean shown;

    public SecureAuthenticationFailedPage(Context context, Intent data, HashMap<String, Object> viewData) {
        super(context, data, viewData);
        // viewData should carry an SsoUser under "login_usermodel" and LoginSettings under
        // "login_settings"; with null viewData, failedCount stays 0 and both references stay null.
        if (viewData != null) {
            userModel = (SsoUser) viewData.get("login_usermodel");
            // Read once, at construction; SecureAuthenticationPage calls consumeVerify on the same
            // userModel before building this page, so this is the count after that call.
            failedCount = userModel.getSecurityVerifyCount();
            loginSettings = (LoginSettings) viewData.get("login_settings");
        }
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        TextView text = (TextView) view.findViewById(R.id.lanvotec_secure_authentication_failed_textview);
        TextView otherUser = (TextView) view.findViewById(R.id.lanvotec_secure_authentication_failed_other_user);
        LinearLayout failedLayout = (LinearLayout) view.findViewById(R.id.lanvotec_secure_authentication_failed_layout);
        // Fills the text with the attempts used out of 2 (the count is the tries left).
        text.setText(Analytics.format(text.getText().toString(), new Object[] { 2 - failedCount, 2 }));
        // True only when failedCount is 0, which shows the other-user link; e.g. failedCount 1
        // formats the text with 1 and 2 and shows the failed layout instead.
        if (2 - failedCount == 2) {
            otherUser.setVisibility(View.VISIBLE);
            failedLayout.setVisibility(View.GONE);
        } else {
            failedLayout.setVisibility(View.VISIBLE);
            otherUser.setVisibility(View.GONE);
        }
        showContentView();
    }

    @Override
    public void onClickedView(View view) {
        int id = view.getId();
        if (id == R.id.lanvotec_secure_authentication_failed_again) {
            // Retry leads to the same enterWithAnim call as both handled notifications.
            enterWithAnim(getContext());
        } else if (id == R.id.lanvotec_secure_authentication_failed_backout || id == R.id.lanvotec_secure_authentication_failed_other_user) {
            // 跳转至登录页面
            removePage(loginSettings.returnPage);
            // Posted after removePage; the name is one this page also handles, so its own
            // handleNotification can react as well.
            NotificationCenter.post(new Notification("kt.sso.failure"));
        }
    }

    @Override
    protected void handleNotification(Notification notification) {
        super.handleNotification(notification);
        if (notification.hasName("kt.loginregister.finish") || notification.hasName("kt.sso.failure")) {
            enterWithAnim(getContext());
        }
    }

    @Override
    protected void onConfigReady(PageConfig config) {
        super.onConfigReady(config);
        config.layoutRes = R.layout.lanvotec_secure_authentication_failure_layout;
        config.pageName = "localuser_verify_failed";
        config.trackPageView = true;

        // The three ids that onClickedView tells apart.
        config.clickableIds = new int[] { R.id.lanvotec_secure_authentication_failed_again, R.id.lanvotec_secure_authentication_failed_backout,
                R.id.lanvotec_secure_authentication_failed_other_user };

    }

    @Override
    protected String[] getEventNames() {
        String[] names = { "kt.loginregister.finish", "kt.sso.failure" };
        return names;
    }

    @Override
    protected View createTitleBar(Context context) {
        // No back button is requested, unlike the title bar of SecureAuthenticationPage.
        TitleBarFactory.TitleBarOptions to = new TitleBarFactory.TitleBarOptions();
        to.title = getContext().getResources().getString(R.string.kt_security_verification);
        return TitleBarFactory.createTitleBar(context, this, to);
    }
    
    @Override
    public void onResume(Context context) {
        // The panel resumes a page when it is first shown as well: only coming back to this page
        // leads out to the login page.
        boolean returning = shown;
        // shown is read before it is set, so the first call returns early and each later call
        // leaves; super.onResume runs first in both cases.
        shown = true;
        super.onResume(context);
        if (!returning) {
            return;
        }
        removePage(loginSettings.returnPage);
        NotificationCenter.post(new Notification("kt.sso.failure"));
    }

}
