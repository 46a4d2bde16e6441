/*
 * Asks a signed-out user to log in before using friends. The intent extra "style" picks one of two
 * slogans, and the action button opens the login page and records that login was requested. When
 * the login-or-register finish notification arrives, the friends panel is started again and this
 * page removes itself. A resume after a requested, successful login hides the loading indicator
 * and resets the flag.
 */
package com.elmetia.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.friends2.AddFriendsManager;
import com.elmetia.login.LoginManager;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.HashMap;

/**
 * 好友登录页面
 */
public class FriendsLoginPage extends BasePage {

    public FriendsLoginPage(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);
        // Needs a non-null intent; style defaults to 0 when the extra is absent. Values other than
        // 0 and 1 leave the slogan text unchanged.
        style = intent.getIntExtra("style", 0);
        setNavigator(OverlayController.getPage());
    }

    private int style;

    @Override
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);
        TextView sloganView = (TextView) rootView.findViewById(R.id.kt_login_slogan);
        switch (style) {
        case 0:
            sloganView.setText(context.getResources().getString(R.string.kt_login_to_play_with_friends));
            break;
        case 1:
            sloganView.setText(context.getResources().getString(R.string.kt_login_to_get_friends_updates));
            break;
        }
        showContentView();
    };

    public void onClickedView(View clickedView) {
        int viewId = clickedView.getId();
        if (viewId == R.id.kt_action) {
            // Set before opening the page so onResume can recognise a return from the login flow.
            loginRequested = true;
            PageUtils.openPage(this, null);
        }
    }

    protected void handleNotification(Notification notification) {
        if (notification.hasName("kt.loginregister.finish")) {
            // The friends panel from AddFriendsManager is started with a null argument, and then
            // this page removes itself from its navigator.
            AddFriendsManager.getFriendsPanel(getDefaultNavigator()).start(null);
            removePage(this);
        }
    };

    @Override
    protected void onConfigReady(final PageConfig config) {
        super.onConfigReady(config);
        config.layoutRes = R.layout.lanvotec_login_splash;
        config.pageName = "friends_login";
        config.trackPageView = true;
        config.clickableIds = new int[] { R.id.kt_action };
    }

    @Override
    protected String[] getEventNames() {
        return new String[] { "kt.loginregister.finish" };
    }

    @Override
    protected View createTitleBar(final Context context) {
        Activity activity = (Activity) context;
        TitleBarFactory.TitleBarOptions option = new TitleBarFactory.TitleBarOptions();
        option.title = context.getString(R.string.kt_my_friends);
        option.showBackButton = true;
        return TitleBarFactory.createTitleBar(context, this, option);
    }

    /**
     * True only between a login click and the next resume that finds the user logged in.
     */
    private boolean loginRequested;

    public void onResume(Context context) {
        super.onResume(context);
        // Loading is shown only once, and only when the user actually asked to log in and is now
        // logged in.
        if (loginRequested && LoginManager.isLoggedIn()) {
            hideLoading();
            loginRequested = false;
        }
    };

}
