/*
 * Sends the user to the chat splash page when logged in, or to the chat login page otherwise, and
 * tags either page with the requesting source. The page subscribes to login success and failure
 * notifications when it is constructed. On either notification it calls start(null) again, so the
 * login-state check is repeated.
 */
package com.elmetia.chat.ui;

import android.content.Intent;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.LifecycleController;
import com.elmetia.login.LoginManager;
import com.elmetia.tools.EmojiHelper;
import com.elmetia.widget.ExpressionPanel;

import java.util.Observable;
import java.util.Observer;

public class ChatEntryPage extends LifecycleController implements Observer {
    public ChatEntryPage(ExpressionPanel emotionsPannel) {
        super(emotionsPannel);
        // Registration happens in the constructor, so a notification posted any time after
        // construction reaches update.
        NotificationCenter.addObserver(this, "kt.chat.user.login.success");
        NotificationCenter.addObserver(this, "kt.chat.user.login.failed");
    }

    @Override
    public void onPause() {
        EmojiHelper.reset();
        super.onPause();
    }

    @Override
    protected void onStart(String source) {
        if (LoginManager.isLoggedIn()) {
            Intent data = new Intent();
            // source may be null; putExtra then stores null under pageSource.
            data.putExtra("pageSource", source);
            ChatSplashPage controller = new ChatSplashPage(AppContext.getContext(), data, null);
            show(controller, null, null);
        } else {
            Intent data = new Intent();
            data.putExtra("pageSource", source);
            ChatLoginPage page = new ChatLoginPage(AppContext.getContext(), data, null);
            show(page, null, null);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only Notification payloads are handled and anything else is ignored; success and failure
        // take the same path, and only the notification name is read.
        if (data != null && data instanceof Notification) {
            Notification notification = (Notification) data;
            if (notification.hasName("kt.chat.user.login.success")) {
                start(null);
            } else if (notification.hasName("kt.chat.user.login.failed")) {
                start(null);
            }
        }
    }
}
