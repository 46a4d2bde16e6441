/*
 * The game-facing entry point. startWithAppKey stores the Activity and keys in AppContext,
 * restores saved state, then fetches the base info. Only a successful fetch starts rewards,
 * analytics and tagging; a failure falls back to the saved base info to decide sdkReady. onResume
 * and onPause keep AppContext on the current Activity and bracket an analytics session, while
 * show, dismiss and the share and open calls delegate to OverlayController and TopicActionHelper.
 * The three listeners are single static slots that other SDK code reads later through the getters.
 */
package com.elmetia.open;

import android.app.Activity;
import android.content.Context;

import com.lanvotec.image.ImageCache;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.elmetia.chat.KTChat;
import com.lanvotec.util.SysUtils;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppContext;
import com.elmetia.core.AudioFocusManager;
import com.elmetia.core.RewardCenter;
import com.elmetia.core.api.GameApi;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.draft.DraftManager;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.notice.NoticeArrayStack;
import com.elmetia.tagging.TaggingClient;
import com.elmetia.tools.Tools;

import java.util.ArrayList;

/**
 * What a game calls: start the SDK from its Activity, forward the Activity's resume and pause,
 * show and dismiss the community window, and set the listeners that receive rewards, deeplinks and
 * message click values.
 */
public class ElmeTia {

    /**
     * A reward the user claimed, handed to the OnDispatchRewardsListener.
     */
    public static class Reward {
        public String messageId;
        public String ktUserId;
        public String gameUserId;
        public ArrayList<KTRewardItem> items;
    }

    public interface OnDispatchRewardsListener {
        void onDispatchRewards(Reward reward);
    }

    public interface OnDeepLinkListener {
        void onReceivedDeepLink(String target);
    }

    public interface OnClickValueListener {
        void onClickValue(String clickValue);
    }

    /**
     * Each listener is a single slot: setting another replaces it, setting null clears it, and the
     * getters return null until one is set.
     */
    private static OnDispatchRewardsListener rewardsListener;
    private static OnDeepLinkListener deepLinkListener;
    private static OnClickValueListener clickValueListener;

    /**
     * Starts the SDK: keeps the Activity and the app's key and secret, loads the saved base info,
     * then fetches it from the server; the window can show once it is there.
     */
    public static void startWithAppKey(Activity activity, String appKey, String appSecret) {
        // The context goes in first. The fetch callback later reads AppContext.getContext(), which
        // by then may be a newer Activity set by onResume.
        AppContext.setContext(activity);
        AppContext.setAppKey(appKey);
        AppContext.setAppSecret(appSecret);
        ImageCache.init(activity);
        DraftManager.loadDrafts(activity, null);
        // Loaded before the fetch so that, if the fetch fails, the failure branch can still mark
        // the SDK ready from this saved copy.
        KTBaseInfo.loadFromPrefs(activity);
        NoticeArrayStack.getInstance().load();
        KTChat.watchLogin();
        GameApi.fetchBaseInfo(new KTNetRequestAdapter() {
            @Override
            public void onFinish(KTNetRequest request, boolean succeeded, Object result, Object error) {
                Context context = AppContext.getContext();
                if (succeeded) {
                    KTBaseInfo.parse(result.toString(), 1);
                    // Saved right after parsing so the next start has this copy even when offline.
                    KTBaseInfo.saveToPrefs(context);
                    KTBaseInfo.sdkReady = true;
                    // the messages new since the last start: their notices and the message-box badge
                    RewardCenter.getInstance().refreshRewards();
                    // the analytics sessions, now that the base info gives their keys and hosts
                    Analytics.reportChannel(context, Tools.getChannel());
                    Analytics.activate(context);
                    Analytics.activateSecondary(context);
                    Analytics.startSession(context);
                    // the tagging service (its host a setting, "elmetia.tagging.url") registers the device
                    TaggingClient.baseUrl = System.getProperty("elmetia.tagging.url");
                    TaggingClient.initDevice(AppContext.getAppKey(), SysUtils.getDeviceId(context), "android_id",
                            Tools.getChannel(), SysUtils.getVersionName(context), new KTNetRequestAdapter());
                } else {
                    // The error is cast to KTError; a null error logs the text "null" as the
                    // description.
                    KTLog.error("ElmeTia", "base info: " + (error != null ? ((KTError) error).description : null));
                    // The saved base info, if any, lets the window show while offline.
                    KTBaseInfo.sdkReady = KTBaseInfo.isLoaded();
                }
            }
        });
    }

    /**
     * to be called from the game Activity's onResume
     */
    public static void onResume(Activity activity) {
        // An identity comparison: the change notification, carrying the Activity in obj, goes out
        // only when a different Activity resumes.
        if (AppContext.getContext() != activity) {
            AppContext.setContext(activity);
            Notification n = new Notification("kt.activity.changed");
            n.obj = activity;
            NotificationCenter.post(n);
        }
        AudioFocusManager.setInExternalApp(false);
        // A session starts on every resume and ends in onPause, so the two calls must stay paired
        // for each Activity lifecycle.
        Analytics.activate(activity);
        Analytics.activateSecondary(activity);
        Analytics.startSession(activity);
        NotificationCenter.postByName("kt.activity.resume");
    }

    /**
     * to be called from the game Activity's onPause
     */
    public static void onPause(Activity activity) {
        // The pause notification goes out before the analytics are flushed, so its listeners run
        // while the session is still open.
        NotificationCenter.postByName("kt.activity.pause");
        // the game goes to the background: what the analytics hold is sent now
        Analytics.deactivate(activity);
        Analytics.endSession(activity);
    }

    /**
     * opens the community window over the game
     */
    public static void show() {
        // Posted before OverlayController.show, so observers hear of the opening first.
        NotificationCenter.postByName("kt.mainwindow.open");
        OverlayController.show();
    }

    public static void dismiss() {
        // dismiss goes through postDismiss, unlike show, which calls OverlayController.show
        // directly.
        OverlayController.postDismiss();
    }

    /** opens the post page with this image of the game (TopicActionHelper.shareImage) */
    public static void shareImage(String imagePath, String title, String description) {
        com.elmetia.topic.TopicActionHelper.shareImage(imagePath, title, description);
    }

    /** opens the post page with the game's newest screenshot */
    public static void shareScreenshot(String imagePath, String title) {
        com.elmetia.topic.TopicActionHelper.shareScreenshot(imagePath, title);
    }

    /** opens a topic; from 0 mid-game notification, 1 interstitial notification, 2 link */
    public static void showTopic(long topicId, int from, boolean inline) {
        com.elmetia.topic.TopicActionHelper.sendTopicNotification(topicId, from, inline);
    }

    /**
     * from and inline are passed on unchanged to TopicActionHelper.
     */
    public static void showCollection(long collectionId, int from, boolean inline) {
        com.elmetia.topic.TopicActionHelper.sendCollectionNotification(collectionId, from, inline);
    }

    public static boolean isShowing() {
        // True exactly while OverlayController holds a panel view.
        return OverlayController.getPanelView() != null;
    }

    public static void setOnDispatchRewardsListener(OnDispatchRewardsListener l) {
        rewardsListener = l;
    }

    public static OnDispatchRewardsListener getOnDispatchRewardsListener() {
        return rewardsListener;
    }

    public static void setOnDeepLinkListener(OnDeepLinkListener l) {
        deepLinkListener = l;
    }

    public static OnDeepLinkListener getOnDeepLinkListener() {
        return deepLinkListener;
    }

    public static void setOnClickValueListener(OnClickValueListener l) {
        clickValueListener = l;
    }

    public static OnClickValueListener getOnClickValueListener() {
        return clickValueListener;
    }
}
