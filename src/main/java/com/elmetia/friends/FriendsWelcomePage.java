/*
 * Invites a user with no friends to add some. The add-friend text opens AddFriendsPage once
 * PageUtils.requireLogin allows it. The left title-bar button replaces this page with
 * FriendsListPage for a logged-in user and otherwise runs enterWithAnim.
 */
package com.elmetia.friends;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.core.AppContext;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.widget.ExpressionPanel;

import java.util.HashMap;

/**
 * 没有执行过添加好友操作, 需要添加好友的提示界面
 */
public class FriendsWelcomePage extends BasePage {

    public FriendsWelcomePage(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);
    }

    @Override
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);

        // Replaces the title bar's left button handler. With a login, the list page is pushed
        // first and this page is then removed from the same navigator.
        View firstButton = rootView.findViewById(R.id.lanvotec_simpletitlebar_left);
        firstButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                if (LoginManager.isLoggedIn()) {
                    FriendsListPage friendsHomePage = new FriendsListPage(AppContext.getContext(), new Intent(), null);
                    ExpressionPanel panel = getDefaultNavigator();
                    panel.push(getContext(), friendsHomePage, null, null);
                    panel.remove(getContext(), FriendsWelcomePage.this);
                } else {
                    enterWithAnim(getContext());
                }
            }
        });
        showContentView();
    };

    @Override
    public void onClickedView(View clickedView) {
        int viewId = clickedView.getId();
        if (viewId == R.id.lanvotec_friend_splashscreen_addfriend_text) {
            // Continues only when PageUtils.requireLogin returns true.
            if (PageUtils.requireLogin(this, null)) {
                AddFriendsPage addFriendsPage = new AddFriendsPage(AppContext.getContext(), new Intent(), null);
                showPageWithAnim(AppContext.getContext(), addFriendsPage);
            }
        }
    }

    @Override
    protected void onConfigReady(final PageConfig config) {
        super.onConfigReady(config);
        config.layoutRes = R.layout.lanvotec_friends_splashscreen_layout;
        config.pageName = "friends_welcome";
        config.trackPageView = true;
        // Registers the add-friend text so its taps reach onClickedView.
        config.clickableIds = new int[] { R.id.lanvotec_friend_splashscreen_addfriend_text };
    }

    @Override
    protected View createTitleBar(final Context context) {
        TitleBarFactory.TitleBarOptions option = new TitleBarFactory.TitleBarOptions();
        option.title = context.getString(R.string.kt_friends);
        option.showBackButton = true;

        return TitleBarFactory.createTitleBar(context, this, option);
    }

}
