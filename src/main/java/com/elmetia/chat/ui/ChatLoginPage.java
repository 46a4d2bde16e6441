/*
 * Full-screen page that invites the user to sign in to chat. Its navigator is the overlay
 * controller's page, and the action button opens a page through PageUtils.openPage. When a login
 * or registration finishes, it replaces itself in that overlay with ChatSplashPage.
 */
package com.elmetia.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.HashMap;

public class ChatLoginPage extends BasePage {
    public ChatLoginPage(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);
        // The navigator is the same overlay page that handleNotification later uses to swap in the
        // splash page.
        this.setNavigator(OverlayController.getPage());
    }

    @Override
    protected void onViewCreated(Context context, View container) {
        super.onViewCreated(context, container);
        TextView textView = (TextView) container.findViewById(R.id.kt_login_slogan);
        // The slogan text is set in code, and the content view is shown at once with no loading
        // step.
        textView.setText(R.string.kt_chat_now);
        showContentView();
    }


    @Override
    public void onClickedView(View view) {
        if (view.getId() == R.id.kt_action) {
            // Only the kt_action view is handled; clickableIds in onConfigReady lists it so clicks
            // reach this method.
            PageUtils.openPage(this, null);
        }
    }

    @Override
    protected void handleNotification(Notification notification) {
        // Only the login/registration finish event is handled, and the base handleNotification is
        // not called.
        if (notification.hasName("kt.loginregister.finish")) {
            ChatSplashPage nextPage = new ChatSplashPage(AppContext.getContext(), null, null);
            // The replacement is built and swapped using the application context, not this page's
            // context.
            OverlayController.getPage().replacePage(AppContext.getContext(),nextPage,null,null);
        }
    }

    @Override
    protected void onConfigReady(PageConfig config) {
        super.onConfigReady(config);
        config.layoutRes = R.layout.lanvotec_login_splash;
        config.pageName = "chat_login";
        config.trackPageView = true;
        config.clickableIds = new int[]{
                R.id.kt_action
        };
    }

    @Override
    protected String[] getEventNames() {
        return new String[]{"kt.loginregister.finish"};
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
        options.title = context.getString(R.string.kt_chat);
        // No back button is requested for this page's title bar.
        return TitleBarFactory.createTitleBar(context, this, options);
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }


}
