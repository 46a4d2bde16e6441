/*
 * Shows the chat landing page in full screen. When logged out, it fills a splash with a
 * login-or-register action. When logged in, it hides the splash and reacts to session-list
 * notifications: it replaces itself through the overlay with ChatSessionsPage when sessions exist,
 * or shows the splash with a new-chat action when the list is empty or the fetch fails. On resume,
 * a logged-in user whose chat status is not 1 is sent to ChatUnavailablePage; otherwise
 * KTChat.load is called. Every method reads login state afresh instead of storing it.
 */
package com.elmetia.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.elmetia.chat.KTChat;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.login.LoginManager;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.HashMap;
import java.util.List;

public class ChatSplashPage extends BasePage {
    public ChatSplashPage(Context context, Intent intent, HashMap<String, Object> savedData) {
        super(context, intent, savedData);
        // The navigator comes from OverlayController.getPage(), which the replacePage calls below
        // also use.
        setNavigator(OverlayController.getPage());
    }

    @Override
    protected void onConfigReady(PageConfig config) {
        super.onConfigReady(config);
        config.layoutRes = R.layout.kt_chat_splash;
        // The page name is fixed when the config is built: a logged-in user is tracked as
        // chat_welcome and anyone else as chat_login.
        config.pageName = LoginManager.isLoggedIn() ? "chat_welcome" : "chat_login";
        if (LoginManager.isLoggedIn()) {
        } else {
        }
        config.trackPageView = true;
        // Only the action button is registered, and it is the single id that onClickedView
        // handles.
        config.clickableIds = new int[] {R.id.kt_action};
    }

    @Override
    protected String[] getEventNames() {
        return new String[] {
                "kt.loginregister.finish", "kt.chat.sessionlist.get.success",
                "kt.chat.sessionlist.get.failed", "kt.chat.message.receive_success",
                "kt.chat.messages.get.success"
        };
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected void onViewCreated(Context context, View inflaterView) {
        super.onViewCreated(context, inflaterView);
        // When logged in, the splash stays hidden until a session-list notification decides
        // between it and the sessions page; showContentView still runs in both branches.
        if (LoginManager.isLoggedIn()) {
            // hide splash
            View root = inflaterView.findViewById(R.id.kt_chat_splash_root);
            root.setVisibility(View.GONE);
        } else {
            fillSplash(inflaterView);
        }
        showContentView();
    }

    private void fillSplash(View contentView) {
        // Visibility is set back to VISIBLE because onViewCreated hides the root for logged-in
        // users, and handleNotification also calls this method later.
        contentView.findViewById(R.id.kt_chat_splash_root).setVisibility(View.VISIBLE);
        TextView titleView = (TextView) contentView.findViewById(R.id.kt_chat_start_title);
        TextView actionView = (TextView) contentView.findViewById(R.id.kt_action);
        // The texts follow the current login state: logged in gives the placeholder title with a
        // new-chat action; otherwise a chat-now title with login-or-register.
        if (LoginManager.isLoggedIn()) {
            titleView.setText(R.string.kt_chat_session_placeholder_title);
            actionView.setText(R.string.kt_new_chat);
        } else {
            titleView.setText(R.string.kt_chat_now);
            actionView.setText(R.string.kt_login_or_register);
        }
    }

    @Override
    public void onClickedView(View view) {
        int id = view.getId();
        if (id == R.id.kt_action) {
            if (LoginManager.isLoggedIn()) {
                // Even when already logged in, the result of requireLogin gates opening the friend
                // picker; a false return opens nothing here.
                if (PageUtils.requireLogin(this, null)) {
                    SelectFriendPage pages = new SelectFriendPage(AppContext.getContext(), new Intent(),
                            null);
                    showPageWithAnim(AppContext.getContext(), pages);
                }
            } else {
                // When logged out, the button hands off to PageUtils.openPage with no extra data.
                PageUtils.openPage(this, null);
            }
        }
    }

    @Override
    protected void handleNotification(Notification notification) {
        if (notification.hasName("kt.loginregister.finish")) {
            // createTitleBar adds the new-chat button only when logged in, so the bar is replaced
            // once login or registration finishes.
            replaceTitleBar();
        } else if (notification.hasName("kt.chat.sessionlist.get.success")) {
            // The payload is read as a raw List, and null and empty are treated alike. For
            // example, an empty list leaves this page showing the splash, while a list with one
            // session replaces this page with ChatSessionsPage tagged pageSource navigation.
            List list = (List) notification.obj;
            if (list == null || list.isEmpty()) {
                fillSplash(getView());
                showContentView();
            } else {
                // show the sessions page
                Intent intent = new Intent();
                intent.putExtra("pageSource", "navigation");
                ChatSessionsPage controller = new ChatSessionsPage(AppContext.getContext(), intent, null);
                OverlayController.getPage().replacePage(AppContext.getContext(), controller, null, null);
            }
        } else if (notification.hasName("kt.chat.sessionlist.get.failed")) {
            fillSplash(getView());
            // A failed fetch still shows the splash, using forceShowContentView rather than
            // showContentView.
            forceShowContentView();
        } else if (notification.hasName("kt.chat.message.receive_failed")) {
        } else if (notification.hasName("kt.chat.messages.get.failed")) {
        }
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        if (LoginManager.isLoggedIn()) {
            int status = KTChat.getChatStatus(context);
            // Only a status of exactly 1 keeps this page; 0 or any other value swaps it for
            // ChatUnavailablePage through the overlay.
            if (status != 1) {
                Intent intent = new Intent();
                intent.putExtra("pageSource", "navigation");
                ChatUnavailablePage sessionsController = new ChatUnavailablePage(context, intent,
                        null);
                OverlayController.getPage().replacePage(context, sessionsController, null, null);
            } else {
                updateCloseButton();
            }
        }
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
        options.title = context.getString(R.string.kt_chat);
        if (LoginManager.isLoggedIn()) {
            // The listener is throttled, and unlike the splash action it opens SelectFriendPage
            // without calling requireLogin.
            options.addButton(R.drawable.lanvotec_chat, new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    SelectFriendPage pages = new SelectFriendPage(AppContext.getContext(), new Intent(),
                            null);
                    showPageWithAnim(AppContext.getContext(), pages);
                }
            });
        }
        return TitleBarFactory.createTitleBar(context, this, options);
    }

    private void updateCloseButton() {
        // Only asks KTChat to load with the page context; onResume reaches it when the chat status
        // is 1.
        KTChat.load(getContext());
    }

}
