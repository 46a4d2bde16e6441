/*
 * Full-screen page shown when chat cannot be used. It shows its content at once and waits for chat
 * login results. A successful login replaces it in the overlay controller with ChatSplashPage, and
 * a failed one shows a toast.
 */
package com.elmetia.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lanvotec.notification.Notification;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;

import java.util.HashMap;

public class ChatUnavailablePage extends BasePage {
    public ChatUnavailablePage(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);
    }

    @Override
    protected void onViewCreated(Context context, View container) {
        super.onViewCreated(context, container);
        // There is no loading step; the static layout is shown right away.
        showContentView();
    }

    @Override
    public void handleNotification(Notification notification) {
        // Both login events reach this method because getEventNames lists them; the base
        // handleNotification is not called.
        if (notification.hasName("kt.chat.user.login.success")) {
            ChatSplashPage nextPage = new ChatSplashPage(AppContext.getContext(), null, null);
            // The splash page replaces this one in the overlay controller's page, using the
            // application context.
            OverlayController.getPage().replacePage(AppContext.getContext(),nextPage,null,null);
        } else if (notification.hasName("kt.chat.user.login.failed")) {
            // The page stays in place after a failed login; only a toast is shown.
            Analytics.showToast(R.string.kt_update_failed);
        }
    }

    @Override
    protected void onConfigReady(PageConfig config) {
        super.onConfigReady(config);
        config.layoutRes = R.layout.lanvotec_chat_isssue_layout;
        config.pageName = "chat_unavailable";
        config.trackPageView = true;
    }

    @Override
    protected String[] getEventNames() {
        return new String[]{"kt.chat.user.login.success", "kt.chat.user.login.failed"};
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
        options.title = context.getString(R.string.kt_chat);
        return TitleBarFactory.createTitleBar(context, this, options);
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

}
