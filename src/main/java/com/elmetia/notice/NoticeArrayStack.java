/*
 * Sorts incoming notices by alert level into alert, banner and interstitial lists held by one
 * lazily created shared instance. It mirrors their presence into ConnectionCheck flags 64 and 128.
 * addNotices fills the lists, persists interstitials through save() and recomputes the flags,
 * while removeNotice and handleEvent shrink the banner list and lower or recompute flag 64. load()
 * restores persisted interstitials, and both persistence paths act only when
 * SdkConfig.strongNoticeEnabled is set.
 */
package com.elmetia.notice;

import android.content.SharedPreferences;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.PreferenceHelper;
import com.elmetia.core.AppContext;
import com.elmetia.core.ConnectionCheck;
import com.elmetia.core.SdkConfig;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.NotificationMessage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeArrayStack {
    static NoticeArrayStack instance;
    ArrayList<JsonParsable> interstitials = new ArrayList<>();
    ArrayList<JsonParsable> banners = new ArrayList<>();
    ArrayList<JsonParsable> alerts = new ArrayList<>();
    ArrayList<String> noticeIds = new ArrayList<>();
    public boolean enabled = false;
    /**
     * Stays 0 until the first addNotices, then becomes 1 or 2; handleEvent(1) sets 3. Only mode 1
     * keeps flag 64 raised when banners is empty.
     */
    private int mode = 0;

    public static NoticeArrayStack getInstance() {
        if (instance == null) instance = new NoticeArrayStack();
        return instance;
    }

    private void save() {
        if (SdkConfig.strongNoticeEnabled) {
            SharedPreferences.Editor editor = PreferenceHelper.getEditor(AppContext.getContext());

            // An empty list removes the stored key instead of writing an empty array, so load()
            // later finds nothing to restore.
            if (interstitials.isEmpty()) {
                editor.remove("kt_strong_notice_info");
            } else {
                try {
                    JSONObject json = new JSONObject();
                    JSONArray array = new JSONArray();
                    for (JsonParsable notice : interstitials) {
                        array.put(((NotificationMessage) notice).toJson());
                    }
                    json.put("interstitial_notifications", array);

                    editor.putString("kt_strong_notice_info", json.toString());
                } catch (Exception e) {
                    KTLog.error("KTNoticeArrayStack", "", e);
                }
            }
            PreferenceHelper.commit(editor);
        }
    }

    public void handleEvent(int event) {
        // Only event 1 has an effect: it drops every banner and lowers flag 64. Moving mode to 3
        // makes later recomputations of that flag depend on banners alone.
        switch (event) {
            case 1:
                banners.clear();
                mode = 3;
                ConnectionCheck.setFlag(64, false);
                break;
            default:
                break;
        }
    }

    public void removeNotice(JsonParsable notice) {
        if (notice != null) {
            if (((NotificationMessage) notice).alertLevel == 1) {
                banners.remove(notice);
                ConnectionCheck.setFlag(64, mode == 1 || !banners.isEmpty());
            }
        }
    }

    public void addNotices(ArrayList<JsonParsable> notices) {
        if (notices != null) {
            // The mode is chosen once, from flag 64 as it stands before this batch changes it. For
            // example, a flag already set before the first batch gives mode 1.
            if (mode == 0) {
                mode = ConnectionCheck.isFlagSet(64) ? 1 : 2;
            }
            boolean hasAlert = false;
            ArrayList<JsonParsable> newBanners = new ArrayList<>();
            ArrayList<JsonParsable> newInterstitials = new ArrayList<>();
            for (JsonParsable notice : notices) {
                NotificationMessage msg = (NotificationMessage) notice;
                noticeIds.add(msg.msgId);
                // Levels other than 0, 1 and 3 are recorded in noticeIds but placed in no list,
                // and level 3 is dropped when strong notices are off.
                switch (msg.alertLevel) {
                    case 0:
                        alerts.add(notice);
                        hasAlert = true;
                        break;
                    case 1:
                        newBanners.add(notice);
                        break;
                    case 3:
                        if (SdkConfig.strongNoticeEnabled) newInterstitials.add(notice);
                        break;
                }
            }
            if (!newBanners.isEmpty()) {
                banners.addAll(0, newBanners);
            }
            if (SdkConfig.strongNoticeEnabled) {
                if (!newInterstitials.isEmpty()) {
                    interstitials.addAll(0, newInterstitials);
                    // Keep only the newest interstitial notice
                    int tooMuch = interstitials.size() - 1;
                    // After prepending, trimming from the end leaves only index 0, the first
                    // interstitial of this batch. For example, two new onto one stored gives size
                    // 3, tooMuch 2 and two removals.
                    for (int i = 0; i < tooMuch; i++) {
                        interstitials.remove(interstitials.size() - 1);
                    }
                }
            }
            save();
            if (hasAlert) ConnectionCheck.setFlag(128, true);

            ConnectionCheck.setFlag(64, mode == 1 || !banners.isEmpty());
        }
    }

    public void load() {
        if (SdkConfig.strongNoticeEnabled) {
            String content = PreferenceHelper.getPreferences(AppContext.getContext()).getString("kt_strong_notice_info", null);
            if (content != null) {
                try {
                    JSONObject json = new JSONObject(content);
                    JSONArray array = json.optJSONArray("interstitial_notifications");
                    // A missing key makes optJSONArray return null, and the resulting exception is
                    // logged like a parse error; restored messages are appended after any already
                    // held.
                    int tooMuch = array.length();
                    for (int i = 0; i < tooMuch; i++) {
                        NotificationMessage msg = new NotificationMessage();
                        msg.fromJSON(array.optJSONObject(i), null);
                        interstitials.add(msg);
                    }
                } catch (Exception e) {
                    KTLog.error("KTNoticeArrayStack", "", e);
                }
            }
        }
    }

    public ArrayList<JsonParsable> getInterstitials() {
        return interstitials;
    }

    public ArrayList<JsonParsable> getBanners() {
        return banners;
    }

}
