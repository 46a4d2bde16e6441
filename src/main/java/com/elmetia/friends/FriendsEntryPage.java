/*
 * Decides which friends page to show when this controller starts. A signed-out user gets the login
 * page; otherwise the friend list is requested and the result picks either the friend list or a
 * welcome page. The add-friends action is turned off while that request runs and turned back on
 * when it finishes, whatever the outcome. A window-closed notification, observed from construction
 * on, pauses the controller.
 */
package com.elmetia.friends;

import android.content.Intent;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.core.AppContext;
import com.elmetia.core.ConnectionCheck;
import com.elmetia.core.ui.LifecycleController;
import com.elmetia.friends2.AddFriendsManager;
import com.elmetia.friends.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.Paginator;
import com.elmetia.tools.Tools;
import com.elmetia.widget.ExpressionPanel;

import java.util.HashMap;

public class FriendsEntryPage extends LifecycleController {

    public FriendsEntryPage(ExpressionPanel primaryPanel, ExpressionPanel secondaryPanel) {
        super(primaryPanel, secondaryPanel);
        NotificationCenter.addObserver(this, "elmetia.window.closed");
    }

    @Override
    protected void onEvent(Notification notification) {
        if (notification.hasName("elmetia.window.closed")) {
            pause(); // 界面控制器进入停滞
        }
    }

    @Override
    protected void onStart(final String pageSource) {
        if (LoginManager.isLoggedIn()) {
            // Turned off here and back on at the top of onFinish, so add-friends is blocked only
            // while the list request is pending.
            AddFriendsManager.setEnabled(false);

            int listFriendsRequest = FriendApi.listFriends(new KTNetRequestAdapter() {

                public void onFinish(KTNetRequest req, boolean success, Object resp, Object error) {
                    AddFriendsManager.setEnabled(true);
                    Intent intent = new Intent();
                    intent.putExtra("pageSource", pageSource);
                    if (success) {
                        Paginator pager = (Paginator) resp;
                        // ktAvailable becomes true on the first of three checks that passes:
                        // friends in the result, a stored request count above zero, or
                        // ConnectionCheck flag 4 set. For example, total 0 and a stored count of 3
                        // gives true, so the list page is shown.
                        boolean ktAvailable = pager.total > 0;
                        if (!ktAvailable) {
                            int count = Tools.getRequestCount(AppContext.getContext());
                            ktAvailable = (count > 0);
                        }
                        if (!ktAvailable) {
                            ktAvailable = ConnectionCheck.isFlagSet(4);
                        }
                        if (ktAvailable) {
                            HashMap<String, Object> data = new HashMap<String, Object>();
                            // The fetched page is handed over so the list page can show it without
                            // fetching again.
                            data.put("pagination", pager);
                            FriendsListPage friendlistPage = new FriendsListPage(AppContext.getContext(), intent, data);
                            showAt(friendlistPage, null, null, 0);
                        } else {
                            // The welcome page gets a fresh empty Intent, so pageSource is not
                            // passed to it.
                            FriendsWelcomePage welcome = new FriendsWelcomePage(AppContext.getContext(), new Intent(), null);
                            showAt(welcome, null, null, 0);
                        }
                    } else {
                        // On failure the list page is still shown, but without data, so it loads
                        // the friends itself.
                        FriendsListPage friendlistPage = new FriendsListPage(AppContext.getContext(), intent, null);
                        showAt(friendlistPage, null, null, 0);
                    }
                }
            });
            addTag(listFriendsRequest);
        } else {
            Intent intent = new Intent();
            intent.putExtra("pageSource", pageSource);
            // Style 0 selects the play-with-friends slogan in FriendsLoginPage.
            intent.putExtra("style", 0);
            FriendsLoginPage friendsLogin = new FriendsLoginPage(AppContext.getContext(), intent, null);
            showAt(friendsLogin, null, null, 0);
        }
    }

}
