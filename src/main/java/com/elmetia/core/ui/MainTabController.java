/*
 * Builds and owns the main framed window. It is a FrameLayout holding an inflated frame with an
 * optional tab bar, whose tab pages all share one ExpressionPanel, and a close button. The
 * constructor registers for avatar and token-expiry notifications, and also for message-status and
 * navigation notifications when the tab bar is on; update then refreshes the avatar or badges,
 * opens a tab or selects one. Avatar updates are posted to a Handler on the main looper as message
 * 2. A ContentView receives the frame through setContentView, and destroy calls its onClose and
 * then releases everything. After that, handleMessage ignores any messages still queued.
 */
package com.elmetia.core.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.chat.ui.ChatEntryPage;
import com.elmetia.core.AppContext;
import com.elmetia.core.AudioFocusManager;
import com.elmetia.core.ConnectionCheck;
import com.elmetia.core.SdkConfig;
import com.elmetia.friends2.AddFriendsManager;
import com.elmetia.friends.FriendsEntryPage;
import com.elmetia.hot.HotPageNavigator;
import com.elmetia.inbox.InboxPage;
import com.elmetia.inbox.MsgBoxPage;
import com.elmetia.login.LoginManager;
import com.elmetia.page.BasePage;
import com.elmetia.phonebinding.LoginStateWatcher;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.topic.PageLauncher;
import com.elmetia.widget.ExpressionPanel;
import com.elmetia.widget.KTMaskableImageView;

import java.util.Observable;
import java.util.Observer;

@TargetApi(8)
public class MainTabController implements Callback, Observer {

    /**
     * This is null after release. getSelectedTabId and openPage check for that, while the other
     * tab lookups expect it to be set.
     */
    private TabGroup tabBar;

    /**
     * This is the host given through setContentView. destroy calls its onClose only when it is not
     * null.
     */
    private ContentView contentView;
    private FrameLayout frameLayout;
    /**
     * A single panel shared by every tab page and by the inbox page used when there is no tab bar.
     * The back key pops pages from it.
     */
    private ExpressionPanel tabManager;
    private Handler handler;
    /**
     * Set by release so that messages already on the handler queue are skipped.
     */
    private boolean released;

    MainTabController(Context c) {
        handler = new Handler(Looper.getMainLooper(), this);
        // tabBar must exist before setupFrame runs, because setupTabs fills it with items.
        tabBar = new TabGroup();
        NotificationCenter.addObserver(this, "kt.avatar.changed");
        NotificationCenter.addObserver(this, "kt.token.expired");
        if (SdkConfig.tabBarEnabled) {
            NotificationCenter.addObserver(this, "kt.newmsgstatus.changed");
            NotificationCenter.addObserver(this, "kt.navigation.changed");
        }

        setupFrame(c);

    }

    /**
     * Called on the main looper from handleMessage. The profile tab's kt_icon gets the logged-on
     * mask and the avatar bitmap. iv then shows resId when it is nonzero, which is the logged-out
     * case where avatarBitmap is null, and shows the bitmap otherwise.
     */
    private void updateAvatar(ImageView iv, Bitmap avatarBitmap, int resId) {
        if (SdkConfig.tabBarEnabled) {
            if (!LoginManager.isLoggedIn()) {
                if (iv instanceof KTMaskableImageView) {
                    ((KTMaskableImageView) iv).setMask(null, -1);
                }
            }
            TabItem item = tabBar.findItem(1003);
            KTMaskableImageView tabloginicon = (KTMaskableImageView) item.getView().findViewById(R.id.kt_icon);
            // The cast requires AppContext.getContext to be an Activity, and the drawable below
            // must be a BitmapDrawable.
            Resources res = ((Activity) AppContext.getContext()).getResources();
            Drawable d = res.getDrawable(R.drawable.lanvotec_tabindicator_button_profile_logon);
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            tabloginicon.setMask(b, 0);
            tabloginicon.setImageBitmap(avatarBitmap);

            if (resId != 0) {
                iv.setImageResource(resId);

            } else {
                iv.setImageBitmap(avatarBitmap);
            }
        }
    }

    private void setupFrame(Context c) {
        Resources res = c.getResources();
        // The frame handles each touch normally but returns AudioFocusManager.consumeTouch. That
        // flag therefore decides whether the touch is reported to the parent as handled.
        frameLayout = new FrameLayout(c) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                super.onTouchEvent(event);
                return AudioFocusManager.consumeTouch;
            }
        };

        frameLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        frameLayout.setBackgroundColor(Color.TRANSPARENT);
        // This sets ScreenLayout's mode and computes contentRect before the size is read just
        // below. frameLayout has no child yet, so only ScreenLayout is updated at this point.
        setFullScreen(ScreenLayout.fullScreen);
        int w = ScreenLayout.contentRect.width();
        int h = ScreenLayout.contentRect.height();

        // Casts the Context to an Activity in order to use its layout inflater, so c must be an
        // Activity.
        View contentView = ((Activity) c).getLayoutInflater().inflate(R.layout.lanvotec_frame_layout, null);
        if (!SdkConfig.tabBarEnabled) {
            contentView.findViewById(R.id.lanvotec_tabpage_indicator_parentview).setVisibility(View.GONE);
        }
        // The inflated frame is sized to contentRect and centred inside the full-size FrameLayout.
        contentView.setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
        frameLayout.addView(contentView);
        ViewFlipper contentParentView = (ViewFlipper) frameLayout.findViewById(R.id.lanvotec_tabpage_content_parentview);
        // The portrait or landscape backgrounds are chosen once, from the orientation at build
        // time.
        if (SdkConfig.orientationStyled) {
            ViewGroup indicatorParentone = (ViewGroup) frameLayout.findViewById(R.id.lanvotec_tabpage_indicator_parentview);

            int orientation = c.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                indicatorParentone.setBackgroundResource(R.drawable.lanvotec_frame_tabpage_indicator_background_port);
                contentParentView.setBackgroundResource(R.drawable.lanvotec_frame_background_port);
            } else {
                indicatorParentone.setBackgroundResource(R.drawable.lanvotec_frame_tabpage_indicator_background_land);
                contentParentView.setBackgroundResource(R.drawable.lanvotec_frame_background_land);
            }
        }

        // tabManager has to exist before setupTabs runs, because every tab page is constructed
        // with it.
        tabManager = new ExpressionPanel(c, contentParentView);

        setupTabs(c);

        // The close button dismisses through OverlayController.postDismiss rather than tearing
        // down this controller directly.
        View btnclose = frameLayout.findViewById(R.id.kt_close);
        btnclose.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                close();
            }
        });
    }

    private void close(){
        OverlayController.postDismiss();
    }

    /**
     * Adds tabs in bar order: the hot page (1000), or the message box (1004) when there is no hot
     * page; then topic (1001); chat (1005); friends (1002) when friends or topic is enabled; and
     * finally the profile tab (1003), which is always added. refreshAvatar and refreshBadges run
     * only after all tabs exist, because they look items up by these ids.
     */
    private void setupTabs(Context context) {
        if (SdkConfig.tabBarEnabled) {
            ViewGroup indicatorParent = (ViewGroup) frameLayout.findViewById(R.id.lanvotec_tabpage_indicator_parentview);
            tabBar.setContainer(indicatorParent);

            if (SdkConfig.hotPageEnabled) {
                HotPageNavigator hotPageNavigator = new HotPageNavigator(tabManager);
                TabItem hotNavigatorTab = new TabItem(R.drawable.lanvotec_tabindicator_button_hot_selector,
                        hotPageNavigator);
                hotNavigatorTab.setId(1000);
                if (SdkConfig.orientationStyled) {
                    int orientation = context.getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        hotNavigatorTab.getView().setBackgroundResource(
                                R.drawable.lanvotec_frame_tabpage_indicator_left_item_background_port);
                    } else {
                        hotNavigatorTab.getView().setBackgroundResource(
                                R.drawable.lanvotec_frame_tabpage_indicator_top_item_background_land);
                    }
                }
                tabBar.addItem(hotNavigatorTab);
            } else {
                MsgBoxPage esp = new MsgBoxPage(tabManager);
                TabItem item = new TabItem(R.drawable.lanvotec_tabicon_msgbox, esp);
                item.setId(1004);
                tabBar.addItem(item);
            }

            if (SdkConfig.topicEnabled) {
                PageLauncher topicNavigator = new PageLauncher(tabManager);
                TabItem topicNavigatorTab = new TabItem(R.drawable.lanvotec_tabindicator_button_topic_selector,
                        topicNavigator);
                topicNavigatorTab.setId(1001);
                tabBar.addItem(topicNavigatorTab);
            }

            if (SdkConfig.chatEnabled) {
                ChatEntryPage esp = new ChatEntryPage(tabManager);
                TabItem item = new TabItem(R.drawable.lanvotec_tabindicator_button_chat_selector, esp);
                item.setId(1005);
                tabBar.addItem(item);
            }

            // The friends tab also appears when only the topic feature is enabled.
            if (SdkConfig.friendsEnabled || SdkConfig.topicEnabled) {
                FriendsEntryPage friendsNavigator = AddFriendsManager.getFriendsPanel(tabManager);
                TabItem friendsNavigatorTab = new TabItem(R.drawable.lanvotec_tabindicator_button_users_selector,
                        friendsNavigator);
                friendsNavigatorTab.setId(1002);
                tabBar.addItem(friendsNavigatorTab);
            }

            LoginStateWatcher loginNavigator = new LoginStateWatcher(tabManager);
            TabItem loginNavigatorTab = new TabItem(R.drawable.lanvotec_tabindicator_button_profile_login_selector,
                    loginNavigator);
            loginNavigatorTab.setId(1003);
            if (SdkConfig.orientationStyled) {
                int orientation = context.getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {

                    loginNavigatorTab.getView().setBackgroundResource(
                            R.drawable.lanvotec_frame_tabpage_indicator_right_item_background_port);
                } else {
                    loginNavigatorTab.getView().setBackgroundResource(
                            R.drawable.lanvotec_frame_tabpage_indicator_bottom_item_background_land);
                }
            }
            tabBar.addItem(loginNavigatorTab);

            refreshAvatar();
            refreshBadges();
        }
    }

    /**
     * Each badge comes from a ConnectionCheck flag: 1 for the hot page or message box, 2 for the
     * profile tab when topic is on, 4 for friends and 256 for chat. A logged-out user sees no
     * badge on the last three. For example, with friends on and the user logged in, tab 1002 shows
     * a badge exactly when isFlagSet(4) is true.
     */
    private void refreshBadges() {
        if (SdkConfig.tabBarEnabled) {
            if (SdkConfig.hotPageEnabled) {
                TabItem tabItem = tabBar.findItem(1000);
                tabItem.setHasNewMessage(ConnectionCheck.isFlagSet(1));
            } else {
                TabItem tabItem = tabBar.findItem(1004);
                tabItem.setHasNewMessage(ConnectionCheck.isFlagSet(1));
            }

            if (SdkConfig.topicEnabled) {
                TabItem tabItem = tabBar.findItem(1003);
                if (LoginManager.isLoggedIn()) {
                    tabItem.setHasNewMessage(ConnectionCheck.isFlagSet(2));
                } else {
                    tabItem.setHasNewMessage(false);
                }
            }

            if (SdkConfig.friendsEnabled) {
                TabItem tabItem = tabBar.findItem(1002);
                if (LoginManager.isLoggedIn()) {
                    tabItem.setHasNewMessage(ConnectionCheck.isFlagSet(4));
                } else {
                    tabItem.setHasNewMessage(false);
                }
            }

            // The chat lookup is the only one here that checks the item for null before using it.
            if (SdkConfig.chatEnabled) {
                TabItem tabItem = tabBar.findItem(1005);
                if (tabItem != null) {
                    if (LoginManager.isLoggedIn()) {
                        tabItem.setHasNewMessage(ConnectionCheck.isFlagSet(256));
                    } else {
                        tabItem.setHasNewMessage(false);
                    }
                }
            }
        }
    }

    /**
     * Observers are removed first so that no notification reaches fields that are being cleared.
     * tabManager is released with the context before its reference is dropped. Setting released
     * lets handleMessage skip messages posted before this point.
     */
    private void release(Context c) {
        AudioFocusManager.focused = false;
        released = true;
        NotificationCenter.removeObserver(this);
        contentView = null;
        if (tabManager != null) {
            tabManager.release(c);
        }
        tabManager = null;
        if (tabBar != null) {
            tabBar.removeAll();
        }
        tabBar = null;
        frameLayout = null;
        if (SdkConfig.friendsEnabled) {
            AddFriendsManager.destroyPanel();
        }

    }

    /**
     * Posts message 2 instead of updating the views directly. When logged in, obj is the user's
     * avatar, or the default head bitmap if the user has none, and arg1 is 0. When logged out, obj
     * is null and arg1 holds the login selector resource, which updateAvatar shows in place of a
     * bitmap.
     */
    private void refreshAvatar() {
        if (SdkConfig.tabBarEnabled) {
            TabItem item = tabBar.findItem(1003);
            ImageView iv = (ImageView) item.getView().findViewById(R.id.kt_maskable_imageview);

            if (LoginManager.isLoggedIn()) {
                Bitmap bmp = LoginManager.getLoginUser().getAvatar();
                if (bmp == null) {
                    Context context = AppContext.getContext();
                    Resources res = context.getResources();
                    Drawable d = res.getDrawable(R.drawable.lanvotec_default_icon_head);
                    bmp = ((BitmapDrawable) d).getBitmap();
                }
                iv.setVisibility(View.VISIBLE);
                Message msg = handler.obtainMessage(2, bmp);
                msg.sendToTarget();
            } else {
                iv.setVisibility(View.GONE);
                Message msg = handler.obtainMessage(2,
                        R.drawable.lanvotec_tabindicator_button_profile_login_selector, 0);
                msg.sendToTarget();
            }
        }
    }

    public View getFrameView() {
        return frameLayout;
    }

    /** The selected tab's id, 1000 (home) without a tab bar or a selection. */
    public int getSelectedTabId() {
        return tabBar != null ? tabBar.getSelectedId(1000) : 1000;
    }

    /**
     * With a tab bar, this selects the tab whose id is primaryId, or does nothing once released.
     * Without a tab bar, it always replaces the top page with a new InboxPage whose pageSource is
     * "show".
     */
    public void openPage(int primaryId, String source) {
        if (SdkConfig.tabBarEnabled) {
            if (tabBar != null) {
                TabGroup bar = tabBar;
                bar.selectItemById(primaryId, source);
            }
        } else {
            Context context = AppContext.getContext();
            Intent intent = new Intent();
            intent.putExtra("pageSource", "show");
            InboxPage page = new InboxPage(context, intent, null);
            tabManager.replacePage(context, page, null, null);
        }
    }

    /**
     * The host's onClose runs first and audio focus is disabled only when a host was set; then the
     * friends panel is re-enabled and release runs.
     */
    public void destroy(Context c) {
        if (contentView != null) {
            contentView.onClose(c);
            AudioFocusManager.getInstance().setEnabled(false);
        }
        if (SdkConfig.friendsEnabled) {
            AddFriendsManager.setEnabled(true);
        }
        release(c);
    }

    /**
     * The frame is handed to the view before the view is stored. A null view only clears the host,
     * so destroy then skips onClose.
     */
    public void setContentView(ContentView view) {
        if (view != null) {
            view.setContent(getFrameView());
        }
        contentView = view;
    }

    /**
     * In windowed mode, scale is the long ratio resource divided by the short one; for example, 16
     * and 9 give about 1.78. The frame padding becomes the margin. Full-screen mode leaves those
     * ScreenLayout values as they were. The frame's child is resized only when the frame exists
     * and has a child.
     */
    public void setFullScreen(boolean fullScreen) {
        Context c = AppContext.getContext();
        Resources res = c.getResources();

        if (fullScreen) {
            ScreenLayout.fullScreen = true;
        } else {
            ScreenLayout.fullScreen = false;
            ScreenLayout.scale = (float) res.getInteger(R.integer.kt_frame_ratio_long)
                    / (float) res.getInteger(R.integer.kt_frame_ratio_short);
            ScreenLayout.margin = res.getDimensionPixelSize(R.dimen.kt_frame_padding);
            ScreenLayout.hasNavBar = true;
        }

        ScreenLayout.layout(c);
        if (frameLayout != null && frameLayout.getChildCount() > 0) {
            int w = ScreenLayout.contentRect.width();
            int h = ScreenLayout.contentRect.height();

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h, Gravity.CENTER);
            frameLayout.getChildAt(0).setLayoutParams(params);
        }
    }

    ExpressionPanel getTabManager() {
        return tabManager;
    }

    /**
     * With more than one page, this pops back one page. On the last page, a standalone BasePage
     * sends event 1000 "quick_home" and any other page closes the window. The cast requires the
     * top page to be a BasePage or null.
     */
    public void onBackPressed(Context context) {
        if (tabManager.getPageCount() > 1) {
            tabManager.popPage(context);
        } else {
            BasePage topPage = (BasePage) tabManager.getTopPage();
            if (topPage != null && topPage.standalone) {
                OverlayController.sendEvent(1000, "quick_home");
            } else {
                close();
            }
        }
    }

    /**
     * Deselects every tab without closing or releasing any of them.
     */
    void pauseTabs() {
        if (tabBar != null) {
            tabBar.deselectAll();
        }
    }

    /**
     * Returns false in every case, and message 2 is the only message it handles. Messages that
     * arrive after release are skipped.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (released) {
            return false;
        }

        switch (msg.what) {
            case 2: {
                if (SdkConfig.tabBarEnabled) {
                    TabItem item = tabBar.findItem(1003);
                    if (item != null) {
                        updateAvatar(item.getIconView(), (Bitmap) msg.obj, msg.arg1);
                    }
                }
                break;
            }
        }
        return false;
    }

    /**
     * Avatar and token-expiry notifications are handled whether or not the tab bar is enabled, and
     * token expiry shows a toast and then opens the profile tab 1003. For a navigation
     * notification, arg1 must be the id of a tab that exists, because the item found is used
     * without a null check.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data != null && data instanceof Notification) {
            Notification n = (Notification) data;
            if (n.hasName("kt.avatar.changed")) {
                refreshAvatar();
            } else if (n.hasName("kt.token.expired")) {
                Analytics.showToast(R.string.kt_login_expired);
                openPage(1003, null);
            }

            if (SdkConfig.tabBarEnabled) {
                if (n.hasName("kt.newmsgstatus.changed")) {
                    refreshBadges();
                } else if (n.hasName("kt.navigation.changed")) {
                    int primaryId = n.arg1;
                    tabBar.findItem(primaryId).setSelected(true);
                }
            }
        }
    }

}
