/*
 * Claims the reward for one message once the user is logged in, the profile has been refreshed
 * and, where binding is required, an account has been bound. start keeps its arguments in static
 * fields, so a newer start replaces an unfinished claim's host, id and callback. profileObserver
 * then either opens account binding and waits for a bind notification, or calls claimReward
 * directly. claimReward verifies the response signature, hands the items to AudioFocusManager, can
 * show a dialog, and reports to the stored callback.
 */
package com.elmetia.reward;

import android.content.Context;
import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppContext;
import com.elmetia.core.AudioFocusManager;
import com.elmetia.core.SdkConfig;
import com.elmetia.core.api.GameApi;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.s.pagination.GameRewardsPagination;
import com.elmetia.login.LoginManager;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTRewardItem;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.topic2.DialogUtils;
import com.elmetia.ui.AvatarLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class RewardClaim {
    private static BasePage host;
    private static String messageId;
    private static boolean showDialog;
    private static KTNetRequestAdapter callback;

    public static void start(BasePage host, String messageId, boolean showDialog, KTNetRequestAdapter callback) {
        RewardClaim.host = host;
        RewardClaim.messageId = messageId;
        RewardClaim.showDialog = showDialog;
        RewardClaim.callback = callback;

        // When requireLogin returns false nothing is registered, so the claim goes no further and
        // the callback is not called.
        if (PageUtils.requireLogin(host, null)) {
            NotificationCenter.addObserver(profileObserver, "kt.profile.update.complete");
            AvatarLoader.refreshProfile(true);
        }
    }

    private static Observer profileObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // One observer handles the profile and both bind notifications, telling them apart by
            // name; a null payload is ignored.
            if (data != null) {
                Notification notify = (Notification) data;
                if (notify.hasName("kt.profile.update.complete")) {
                    // It is removed at once, so a later profile refresh does not start a second
                    // claim.
                    NotificationCenter.removeObserver(this, "kt.profile.update.complete");
                    // Ask the user to bind an account first; the reward is claimed once binding succeeds
                    if (SdkConfig.bindingEnabled && LoginManager.needsProfileCompletion()) {
                        // Both bind notifications are watched because the user may bind by email
                        // or by phone. The bind that claims unregisters both from this shared
                        // observer.
                        NotificationCenter.addObserver(this, "kt.email.bind.success");
                        NotificationCenter.addObserver(this, "kt.phone.bind.success");
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("source_module", "reward_claim");
                        Analytics.putData("account_binding", map);
                        PageUtils.bindAccount(host, 2);
                    } else {
                        claimReward();
                    }
                } else if (notify.hasName("kt.phone.bind.success")) {
                    NotificationCenter.removeObserver(this, "kt.phone.bind.success");
                    NotificationCenter.removeObserver(this, "kt.email.bind.success");
                    claimReward();
                } else if (notify.hasName("kt.email.bind.success")) {
                    // An email bind claims only if the logged-in user now reports emailBound;
                    // otherwise the phone registration remains, so a later phone bind can still
                    // claim.
                    NotificationCenter.removeObserver(this, "kt.email.bind.success");
                    if (LoginManager.getLoginUser().emailBound) {
                        NotificationCenter.removeObserver(this, "kt.phone.bind.success");
                        claimReward();
                    }
                }
            }
        }
    };

    private static void claimReward() {
        if (!host.isReleased()) {
            host.cancelLoading();
        }
        host.hideLoading();
        GameApi.requestReward(messageId, new KTNetRequestAdapter() {

            @Override
            public void onFinish(KTNetRequest request, boolean succeed, Object result, Object data) {
                if (!host.isReleased()) {
                    host.cancelLoading();
                }
                if (succeed) {
                    GameRewardsPagination pagination = (GameRewardsPagination) result;
                    // If the signature does not match this messageId, no reward is delivered and
                    // the callback receives succeed false with the original result.
                    if (pagination.verifySignature(messageId)) {
                        ElmeTia.Reward rewardData = new ElmeTia.Reward();
                        rewardData.messageId = messageId;
                        if (LoginManager.getLoginUser() != null) {
                            // Ids are copied only when a user exists and the id is non-empty;
                            // otherwise the reward keeps its default values.
                            if (!TextUtils.isEmpty(LoginManager.getLoginUser().userId)) {
                                rewardData.ktUserId = LoginManager.getLoginUser().userId;
                            }
                            if (!TextUtils.isEmpty(LoginManager.getLoginUser().gameUserId)) {
                                rewardData.gameUserId = LoginManager.getLoginUser().gameUserId;
                            }
                        }
                        rewardData.items = new ArrayList<>();

                        if (pagination != null) {
                            // Each item is cast to KTRewardItem and added to a new list, so the
                            // reward does not share the pagination's list.
                            for (int i = 0; i < pagination.getItems().size(); i++) {
                                KTRewardItem item = (KTRewardItem) pagination.getItems().get(i);
                                rewardData.items.add(item);
                            }

                        }

                        AudioFocusManager.getInstance().notifyReward(rewardData);

                        Context context = AppContext.getContext();
                        if (showDialog) {
                            DialogUtils.showDialog(context, null,
                                    context.getString(R.string.kt_reward_claimed),
                                    R.string.kt_confirm,
                                    R.string.kt_cancel,
                                    null,
                                    false
                            );
                        }
                    } else {
                        succeed = false;
                    }
                } else {
                    // Only request failures show an error toast; a signature mismatch is reported
                    // through the callback alone.
                    PageUtils.showErrorToast(data);
                }

                // The callback runs for success, signature mismatch and request failure alike, and
                // succeed reflects the signature check.
                if (callback != null) {
                    callback.onFinish(request, succeed, result, data);
                }
            }
        });
    }
}
