/*
 * Process-wide store of the server "base info" configuration, held in static fields. parse fills
 * them from the server JSON, then refreshes SdkConfig and posts a "kt.bi.updated" notification.
 * saveToPrefs persists the raw JSON in Base64, and loadFromPrefs restores it through the same
 * parse. isEnabled, shouldShowPrompt and isSwitchOn are the read side, and they depend on
 * infoLoaded, which only a complete parse sets.
 */
package com.elmetia.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseBooleanArray;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.PreferenceHelper;
import com.elmetia.core.BindingState;
import com.elmetia.core.Identifiable;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.SdkConfig;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@TargetApi(8)
public class KTBaseInfo {
    private static final String LOG_TAG = "KTBaseInfo";
    public static int appType;
    public static int gameId;
    public static int gameGroupId;
    public static AbTest abTest;
    public static String appName;
    public static String appIconUrl;
    public static String chatGameKey;
    public static String signServer;
    public static String baseInfoJson;
    public static String appDownloadUrl;
    public static String analyticsGameKey;
    public static String analyticsElmetiaKey;

    public static String videoHost;
    public static String videoHostBackup;

    public static boolean httpsEnabled;

    public static boolean debugEnabled;

    /**
     * 测试模式
     */
    public static boolean testMode;

    /**
     * 商业版 开关
     */
    public static int businessMode;

    /**
     * Not set in this class; shouldShowPrompt treats false as a reason to show the prompt.
     */
    public static boolean sdkReady;

    /**
     * 开关表
     * 0-3：来自 switches（cp_icon、cp_moregame、cp_usergame、video），值为on时开启
     * 4-6：来自 function_switches（reward、video_signature、show_logo），值为1时开启
     */
    private static SparseBooleanArray switches = new SparseBooleanArray();

    /**
     * Starts true, so until a payload sends "enabled" as "off", isEnabled rests only on infoLoaded
     * and shouldShowPrompt.
     */
    private static boolean enabled = true;

    /**
     * 是否已成功解析基本信息
     */
    private static boolean infoLoaded;

    /**
     * 数据埋点 数据
     */
    public static JSONObject dataStats;

    /**
     * Replaced from video_config's buff_time, falling back to 5 when that key is missing.
     */
    public static int buffTime = 5;

    /**
     * parse clears and refills each list only when the payload carries the matching array;
     * otherwise the old entries stay.
     */
    public static ArrayList<TopicCategory> categories = new ArrayList<KTBaseInfo.TopicCategory>();
    public static ArrayList<ReportType> reportTypes = new ArrayList<KTBaseInfo.ReportType>();

    /**
     * 从缓存中读取并解析
     */
    public static synchronized void loadFromPrefs(Context context) {
        // The stored value is the Base64 of the UTF-8 server JSON written by saveToPrefs.
        SharedPreferences prefs = PreferenceHelper.getPreferences(context);
        String baseinfo = prefs.getString("kt_app_baseinfo", null);
        if(!TextUtils.isEmpty(baseinfo)) {
            byte[] data = Base64.decode(baseinfo, Base64.DEFAULT);
            try {
                String json = new String(data, "utf-8");
                // parse posts its notification with reason 0, and the return skips the separately
                // stored keys below.
                parse(json, 0);
                return;
            } catch(UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Fallback when no blob is stored or its bytes cannot be read as UTF-8: restore only the
        // three keys saveToPrefs writes one by one.
        analyticsElmetiaKey = prefs.getString("kt_analytics_appkey_for_kt", null);
        analyticsGameKey = prefs.getString("kt_analytics_appkey_for_game", null);
        chatGameKey = prefs.getString("kt_chat_appkey_for_game", null);
    }

    public static synchronized void saveToPrefs(Context context) {
        SharedPreferences.Editor editor = PreferenceHelper.getEditor(context);
        // When the full JSON is known it is saved whole. Otherwise each key is stored if non-empty
        // or removed, so a cleared key does not come back on the next load. An encoding failure
        // leaves kt_app_baseinfo as it was.
        if(!TextUtils.isEmpty(baseInfoJson)) {
            try {
                String baseinfo = Base64.encodeToString(baseInfoJson.getBytes("utf-8"), Base64.DEFAULT);
                editor.putString("kt_app_baseinfo", baseinfo);
            } catch(Exception e) {
            }
        } else {
            if(!TextUtils.isEmpty(analyticsGameKey)) {
                editor.putString("kt_analytics_appkey_for_game", analyticsGameKey);
            } else {
                editor.remove("kt_analytics_appkey_for_game");
            }
            if(!TextUtils.isEmpty(analyticsElmetiaKey)) {
                editor.putString("kt_analytics_appkey_for_kt", analyticsElmetiaKey);
            } else {
                editor.remove("kt_analytics_appkey_for_kt");
            }
            if(!TextUtils.isEmpty(chatGameKey)) {
                editor.putString("kt_chat_appkey_for_game", chatGameKey);
            } else {
                editor.remove("kt_chat_appkey_for_game");
            }
        }

        // Nothing is persisted until this commit through PreferenceHelper.
        PreferenceHelper.commit(editor);
    }

    /**
     * reason is passed unchanged as arg1 of the notification, and loadFromPrefs passes 0. An empty
     * or null string only logs a warning, with no update and no notification.
     */
    public static void parse(String serverJson, int reason) {
        if(!TextUtils.isEmpty(serverJson)) {
            try {
                JSONObject jsonObj = new JSONObject(serverJson);
                // Assigned only after the string parses as JSON, so malformed input does not
                // replace the copy saveToPrefs will store.
                baseInfoJson = serverJson;
                // Only the exact string "off" disables; a missing key or any other value keeps it
                // enabled.
                enabled = !"off".equals(jsonObj.optString("enabled"));
                signServer = jsonObj.optString("s_s");
                // An https_mode of 0, or no key at all, sets httpsEnabled; any other number clears
                // it.
                httpsEnabled = jsonObj.optInt("https_mode") == 0;
                /**
                 * 游戏信息
                 */
                JSONObject appInfo = jsonObj.optJSONObject("app_info");
                // Each app_info field changes only when the block is present. This runs before the
                // enabled check, so game identity is filled in even for a disabled payload.
                if(appInfo != null) {
                    appType = appInfo.optInt("app_type");
                    gameId = appInfo.optInt("game_id");
                    gameGroupId = appInfo.optInt("game_groupid");
                    appName = appInfo.optString("app_name");
                    appIconUrl = appInfo.optString("app_icon_url");
                    appDownloadUrl = appInfo.optString("app_download_url");
                }

                // 关闭时不再解析其余信息，也不发送通知
                if(!enabled) {
                    return;
                }

                // The stored object gets an "enabled" entry added, which is true here because a
                // disabled payload has already returned.
                if(jsonObj.has("data_stats")) {
                    dataStats = jsonObj.optJSONObject("data_stats");
                    dataStats.put("enabled", enabled);
                }
                // Overwritten on every enabled parse; a missing key gives "".
                chatGameKey = jsonObj.optString("chat_app_key");

                JSONObject switchesObj = jsonObj.optJSONObject("switches");
                // Indexes 0 to 3 become true only for the exact value "on". Without a switches
                // block the previous values stay.
                if(switchesObj != null && switches != null) {
                    switches.put(0, parseSwitch(switchesObj.optString("cp_icon")));
                    switches.put(1, parseSwitch(switchesObj.optString("cp_moregame")));
                    switches.put(2, parseSwitch(switchesObj.optString("cp_usergame")));
                    switches.put(3, parseSwitch(switchesObj.optString("video")));
                }
                /**
                 * 话题分类
                 */
                JSONObject topicObj = jsonObj.optJSONObject("topic_config");
                if(topicObj != null) {
                    JSONArray array = topicObj.optJSONArray("category_list");
                    if(array != null) {
                        categories.clear();
                        for(int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            TopicCategory category = new TopicCategory();
                            category.parseJSON(obj);
                            categories.add(category);
                        }
                    }
                }

                JSONObject videoObj = jsonObj.optJSONObject("video_config");
                if(videoObj != null) {
                    // duration is multiplied by 1000, e.g. 15 becomes 15000, while length is kept
                    // as read.
                    ImageConfig.maxDuration = videoObj.optLong("duration") * 1000;
                    ImageConfig.maxLength = videoObj.optLong("length");
                    ImageConfig.signature.parse(videoObj.optJSONObject("signature"));

                    JSONArray hosts = videoObj.optJSONArray("host");
                    // Both hosts change together, and only when at least two entries are given;
                    // extra entries are ignored.
                    if(hosts != null && hosts.length() >= 2) {
                        videoHost = hosts.getString(0);
                        videoHostBackup = hosts.getString(1);
                    }
                    buffTime = videoObj.optInt("buff_time", 5);
                }

                JSONArray reportTypesArray = jsonObj.optJSONArray("report_types");
                if(reportTypesArray != null) {
                    reportTypes.clear();
                    for(int i = 0; i < reportTypesArray.length(); i++) {
                        JSONObject object = reportTypesArray.getJSONObject(i);
                        ReportType reportType = new ReportType();
                        reportType.fromJSON(object, null);
                        reportTypes.add(reportType);
                    }
                }

                JSONObject tpKeys = jsonObj.optJSONObject("thirdparty_keys");
                if(tpKeys != null) {
                    analyticsElmetiaKey = tpKeys.optString("analytics_elmetia");
                    analyticsGameKey = tpKeys.optString("analytics_game");
                }

                JSONObject funcSwitches = jsonObj.optJSONObject("function_switches");
                if(funcSwitches != null && switches != null) {
                    // Indexes 4 to 6 are true only for the value 1, so 2 or a missing key gives
                    // false.
                    switches.put(4, funcSwitches.optInt("reward") == 1);
                    switches.put(5, funcSwitches.optInt("video_signature") == 1);
                    switches.put(6, funcSwitches.optInt("show_logo") == 1);
                }

                JSONObject abTestObj = jsonObj.optJSONObject("ab_test");
                if(abTestObj != null) {
                    // A missing ab_test block clears any earlier experiment instead of keeping it.
                    abTest = new AbTest();
                    abTest.fromJSON(abTestObj, null);
                } else {
                    abTest = null;
                }

                // A missing test_mode counts as 1, so test mode is on unless the server sends 0 or
                // less.
                testMode = jsonObj.optInt("test_mode", 1) > 0;
                businessMode = jsonObj.optInt("business_mode", 0);

                // Reached only when every step above succeeds. An exception midway leaves the
                // fields already written in place but does not set this flag.
                infoLoaded = true;
            } catch(Exception e) {
                KTLog.error(LOG_TAG, "Parse KT base info failed!", e);
            }

            // Also runs after a caught exception, so listeners are notified even for a partly
            // applied payload; only the disabled return above skips it.
            SdkConfig.update();
            /**
             * 发送通知
             */
            Notification kt_kbtb_updated = new Notification("kt.bi.updated");
            kt_kbtb_updated.arg1 = reason;
            NotificationCenter.post(kt_kbtb_updated);
        } else {
            KTLog.warn(LOG_TAG, "Parse KT base info failed! empty string");
        }
    }

    /**
     * Comparison is exact and case-sensitive, so "ON" or "1" gives false.
     */
    private static boolean parseSwitch(String value) {
        return "on".equals(value);
    }

    public final static boolean isEnabled() {
        // Example: with enabled and infoLoaded true, sdkReady true, businessMode 1 and binding
        // active, shouldShowPrompt is false, so this is false too.
        return enabled && infoLoaded && shouldShowPrompt();
    }

    /**
     * Returns false only when all four hold: sdkReady, info loaded, businessMode exactly 1 and
     * binding in progress. Any one failing returns true.
     */
    public static final boolean shouldShowPrompt() {
        return !sdkReady ||
                !infoLoaded || // 无基本信息
                businessMode != 1 || // 非商业版
                !BindingState.isBinding();// 非绑定中
    }

    public static boolean isLoaded() {
        return infoLoaded;

    }

    public static boolean isSwitchOn(int type) {
        // An index that was never set reads as false.
        Boolean ret = switches.get(type);

        return ret != null ? ret.booleanValue() : false;
    }

    public static class TopicCategory {
        public int id;
        public String name;

        /**
         * A null object leaves id at 0 and name null.
         */
        public void parseJSON(JSONObject json) {
            if(json != null) {
                this.id = json.optInt("id");
                this.name = json.optString("name");
            }
        }
    }

    /**
     * getId returns the rtype string read by fromJSON.
     */
    public static class ReportType implements Identifiable, JsonParsable {
        public String reportType;

        public String name;
        public boolean needsReason;

        @Override
        public String getId() {
            return reportType;
        }

        @Override
        public void fromJSON(JSONObject json, String cachedJson) {
            if(json != null) {
                reportType = json.optString("rtype");
                name = json.optString("name");
            }
        }

    }

    /**
     * role and exp_id are read as strings, "" when missing, and a null json leaves both unchanged.
     */
    public static class AbTest implements JsonParsable {
        public String role;
        public String expId;

        @Override
        public void fromJSON(JSONObject json, String cachedJson) {
            if(json != null) {
                role = json.optString("role");
                expId = json.optString("exp_id");
            }
        }

    }
}
